package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Tests for the RMG twin job list workflow in the XML RDT form flow: selecting
 * containers from the job list form, plus helpers that check auto-rehandle,
 * dispatch and cancel steps against XML responses and container positions.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest

{
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_101 = ContainerNaturalKey.get("TEST0000101");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Both twin work instructions are looked up by these fixed keys, so
     * prepareTwinWorkInstructions and every later update address the same pair; a different key
     * leaves the pair unlinked.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testSelectionFunctionalityInFormJobList() throws IOException {
        final CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RMG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareVesselDischargeMoves(context, "MC10517.1", "MC10317.1");
                // The job list must be opened for the lift CHE before any FORM_JOB_LIST selection
                // is sent; the validations below depend on that form being active.
                joblistRMG(liftChe.getShortName(), context);
                // The selection "01" is expected to match more than one container, e.g.
                // TEST0000001 and TEST0000101, and should be refused as ambiguous.
                verifyMoreThanOneContainerValidation(context, "01");
                // A partial id "TE" is expected to match no container and be refused as unknown.
                verifyUnknownContainerValidation(context, "TE");
                // The selection steps run in this order because each one relies on the CHE state
                // left by the step before it.
                verifyBothcontainerAreDispatched(context, "TEST0000001");
                completeDischargeMoveFromVesselToYard(context, "MC10517.1", "MC10317.1");
            }

            // Sends a job list selection for the given id and expects an Unknown container
            // message.
            private void verifyUnknownContainerValidation(IEcn4Context inContext, String inSelContainer) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                //when
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Unknown container')]", inContext);
            }

            // Sends a job list selection for the given id and expects an ambiguity message when
            // the id matches several containers.
            private void verifyMoreThanOneContainerValidation(IEcn4Context inContext, String inSelContainer) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                //when
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'More than one container matching')]", inContext);
            }

            // Sets up two twin discharge moves from TESTVSL to the yard for containers 1 and 101;
            // the forward and aft positions are the vessel slots given to each work instruction.
            private void prepareVesselDischargeMoves(IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) {

                //given
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "05082", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

                //given - add second mate container
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_101, "05082");
                assertContainerPlan(CONTAINER_NATURAL_KEY_101, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, inFwdContainerPos, WORK_INSTRUCTION_KEY_HOLDER_2, inAftContainerPos, inContext);

                // Both twins get the same prioritization value 'D', so neither outranks the other
                // in the job list.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.<WorkInstruction>getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                // Both halves get TWIN_INTENDED_FETCH, so the job list treats them as one twin
                // lift; with only one half marked, the pair would not be fetched together.
                DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE), inContext);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.<WorkInstruction>getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE), inContext);

                // One map is shared by both work instructions, so the twins get the same location
                // type, move kind and location id; a discharge from TESTVSL to the yard is what
                // the job list selection acts on.
                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);
            }
        };
        testCacheTemplate.initAndExecute();
    }

    /**
     * A job list selection that should first trigger auto-rehandle. The follow-up 2609 requests
     * check that container TEST0000003 is the rehandle job and that the twin pair stays as its
     * target.
     */
    private void assertDispatchJob(IEcn4Context inContext, String inSelContainer) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
    }

    private void assertFirstAutoRehandleCancel(IEcn4Context inContext, @Nullable String inTargetForm, @Nullable String inRehandledContainerId, @Nullable String inRehandlePos, @Nullable String inNextRehandledContainerId, @Nullable String inTargetContainers) throws Exception {
        // Action X on the auto-rehandle form cancels the current rehandle; the reply form shows
        // whether any rehandles remain (FORM_AUTO_REHANDLE) or the job has gone on to dispatch
        // (FORM_DISPATCH).
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" + "  <che CHID='721' action='X' />" + "    " + "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inTargetForm + "']", inContext);

        //then
        if ("FORM_DISPATCH".equals(inTargetForm)) {

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//container[@EQID='TEST0000002']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
        } else {

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "/message/che/work/job[@target='" + inTargetContainers + "']", inContext);
            // The position check runs only when a rehandled container is named; with null, only
            // the form and job target are checked.
            if (inRehandledContainerId != null) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                assertNotNull(container);
                final String locSlot = container.getPosition().getLocSlot();
                assertEquals(inRehandlePos, locSlot);
            }
        }
    }

    /**
     * Selects a container from the job list and expects auto-rehandle, with the named container as
     * the first rehandle job blocking the given targets.
     */
    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId, String inTargetContainers) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job[@target='" + inTargetContainers + "']", inContext);

    }

    /**
     * Completes one rehandle at the given position and expects another rehandle to follow, then
     * checks that the container's stored slot equals that position.
     */
    private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId, String inTargetContainers) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container>" +
                "   " +
                "</che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        //then
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job[@target='" + inTargetContainers + "']", inContext);


        // The container is read back after the complete step so the check covers the stored
        // position, not just the XML reply.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        assertNotNull(container);
        final String locSlot = container.getPosition().getLocSlot();
        assertEquals(inRehandlePos, locSlot);
    }

    /**
     * Completes the last rehandle, which should lead to FORM_DISPATCH with both twin containers
     * and the CHE laden to row.
     */
    private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container>" +
                "   " +
                "</che>" +
                "</message>";

        //when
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

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        assertNotNull(container);
        final String locSlot = container.getPosition().getLocSlot();
        assertEquals(inRehandlePos, locSlot);

        // The CHE is looked up by its natural key 721, the same CHID every message in this suite
        // sends, so the state read here belongs to the machine those messages drove.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // Once the last rehandle completes, the machine is expected to be laden and heading to the
        // row, so its job step and status must have moved past rehandling.
        assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

    }

    /**
     * Cancelling the forward container from dispatch returns the CHE to the job list, and both
     * twin containers must be listed again in their original slots.
     */
    private void cancelDischargeMoveForSelectedContainer(@NotNull String inFwdContainerId, @NotNull String inAftContainerId, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='X'>" +
                "    <container EQID='" + inFwdContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        //then
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='" + inFwdContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='" + inAftContainerId + "']", inContext);

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inFwdContainerId), inContext);
        assertNotNull(fwdContainer);
        // Cancelling from FORM_DISPATCH must leave the forward container at 05082, the slot it was
        // given in prepareVesselDischargeMoves.
        assertEquals("05082", fwdContainer.getContainerPosition().getLocSlot());

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inAftContainerId), inContext);
        assertNotNull(aftContainer);
        // After a cancel the aft container is expected back at 05083, one slot past the forward
        // container's 05082, so cancelling the forward move must leave the twin pair in its
        // original slots.
        assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());


    }

    /**
     * Completes the forward container alone, then selects and completes the aft one as a single
     * move; each completion returns to the job list.
     */
    private void completeDischargeMoveAfterCancelation(@NotNull String inFwdContainerId, @NotNull String inAftContainerId, @NotNull IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) throws Exception {
        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inFwdContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        //then
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inFwdContainerId), inContext);
        assertNotNull(fwdContainer);
        assertEquals(inFwdContainerPos, fwdContainer.getContainerPosition().getLocSlot());

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='" + inAftContainerId + "']", inContext);

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inAftContainerId), inContext);
        assertNotNull(aftContainer);
        assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());

        String inputW2MsgForSecondContainer = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inAftContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputW2MsgForSecondContainer, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inAftContainerId + "']", inContext);

        String inputW2MsgForSecondContainerDispatch = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inAftContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputW2MsgForSecondContainerDispatch, "/message[@formId='FORM_JOB_LIST']", inContext);
        // aftContainer was fetched before the dispatch completed, so this check passes only if the
        // container object reflects the completed move and is not a stale copy taken before it.
        assertEquals(inAftContainerPos, aftContainer.getContainerPosition().getLocSlot());

    }

}
