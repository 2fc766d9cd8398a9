package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings("ALL")
@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    // Key of the work instruction that prepareTwinWorkInstructions pairs with
    // WORK_INSTRUCTION_KEY_HOLDER_4 as a twin.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    // Must equal the work-instruction key passed to createContainerAndWorkInstruction for
    // container 4 (9997L), or the twin pairing would refer to a different instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

    /**
     * Use case 19: CHE 721 with truck 720.
     * Select the first container in auto-rehandle, cancel the auto-rehandle twice, then cancel back to dispatch.
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase19() throws IOException {
        CacheTemplate template =
                new CacheTemplate(TestConfiguration.HPC) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();
                        // Sets up CHE 721 as an RTG kind. The boolean argument is passed as true,
                        // and this has to happen before the CHE is looked up by natural key.
                        prepareChe(context,true, CheKind.RTG);

                        Che liftChe = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                        TestCase.assertNotNull(liftChe);
                        joblistRMG(liftChe.getShortName(), context);
                        //has 2 containers under truck, select top container
                        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                        //make the 1st container top
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                        // 9997L must match WORK_INSTRUCTION_KEY_HOLDER_4 so the twin setup below
                        // finds this instruction. Container 4 sits at tier 2 of row MC10717, above
                        // a load container at tier 1.
                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                        // Pairs instructions 3 and 4 as twins. This has to run after both
                        // instructions exist.
                        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                        // Container 5 goes to tier 3 of MC10717, on top of container 4. Once 3 is
                        // dealt with, 5 is the next container to rehandle.
                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                        prepareTrucks(context, "720");
                        assertReceiveJobOnTruck(context);
                        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                        // Selecting TEST0000002 should start auto-rehandle with TEST0000003 as the
                        // first container to move, since 3 sits on top of it.
                        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");

                        // Cancels the current auto-rehandle step. Each cancel should bring up the
                        // next rehandle candidate: the cancelled container keeps its slot, and the
                        // target list stays the two containers under the truck. After cancelling 3
                        // at MC10517.2 the next candidate is 5.
                        assertFirstAutoRehandleCancel(context,"FORM_AUTO_REHANDLE","TEST0000003","MC10517.2","TEST0000005","TEST0000002 TEST0000001");
                        // A second cancel, this time on container 5 at MC10717.3, which should
                        // offer container 4. Both cancels run before the final cancel to dispatch,
                        // so the order of these calls matters.
                        assertFirstAutoRehandleCancel(context,"FORM_AUTO_REHANDLE","TEST0000005","MC10717.3","TEST0000004","TEST0000002 TEST0000001");


                        // With no more candidates, a cancel is expected to return to
                        // FORM_DISPATCH. The null arguments mean no container, slot, next
                        // container or target is checked.
                        assertFirstAutoRehandleCancel(context,"FORM_DISPATCH",null,null,null,null);

                        // Empty arguments are given because no specific container or slot is
                        // asserted once the flow is back at dispatch.
                        placeContainerOnTruck("", "", context);
                    }

                    // Sends a job-list selection (type 2630, action A) and expects the
                    // auto-rehandle form. Then it polls with type 2609 to check that there is no
                    // error, that the given container is the rehandle job, and that the target is
                    // the two load containers.
                    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='" + inSelContainer + "'/>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg,
                                "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                        // Each 2609 message is a separate poll. The three checks do not depend on
                        // each other's responses.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//displayMsg[contains(.,'No Error')]", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                        //Assert the target 2 containers behind the rehandled container
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                    }
                };
        // initAndExecute runs execute() against the HPC test configuration. Any exception thrown
        // inside execute() fails the test.
        template.initAndExecute();
    }

    /**
     * Use case 20: CHE 721 with truck 720.
     * Select the first container in auto-rehandle, rehandle the two containers above it, then cancel back to dispatch.
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase20() throws IOException {
        CacheTemplate template =
                new CacheTemplate(TestConfiguration.HPC) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();
                        prepareChe(context,true, CheKind.RTG);

                        Che liftChe = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                        TestCase.assertNotNull(liftChe);
                        joblistRMG(liftChe.getShortName(), context);
                        //has 2 containers under truck, select top container
                        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                        //make the 1st container top
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                        prepareTrucks(context, "720");
                        assertReceiveJobOnTruck(context);
                        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");
                        // Action C confirms rehandling container 3 to MC10117.1. The next
                        // candidate should then be 5.
                        assertAutoReHandleSecondContainer(context,"TEST0000003","MC10117.1","TEST0000005");
                        // Container 5 goes to MC10117.2, tier 2 on top of 3 in the same row. After
                        // this, 4 should be offered.
                        assertAutoReHandleSecondContainer(context,"TEST0000005","MC10117.2","TEST0000004");

                        // Cancelling here, after the two rehandles, should still return to
                        // dispatch.
                        assertFirstAutoRehandleCancel(context,"FORM_DISPATCH",null,null,null,null);

                        placeContainerOnTruck("", "", context);
                    }

                    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='" + inSelContainer + "'/>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg,
                                "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//displayMsg[contains(.,'No Error')]", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                        //Assert the target 2 containers behind the rehandled container
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                    }

                    // Confirms the rehandle of one container to inRehandlePos and expects
                    // inNextRehandledContainerId as the next job. It then reads the container back
                    // to check that its slot really changed.
                    private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                                "  <che CHID='721' action='C'>" +
                                "    <container EQID='" + inRehandledContainerId + "'>" +
                                "      <position PPOS='" + inRehandlePos + "'/>" +
                                "    </container>" +
                                "   </che>" +
                                "</message>";
                        //Perform re-handling the current container
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                        //Assert there is a re-handling recommended job
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                        // This checks for an exact text match, unlike the contains() check used in
                        // assertAutoReHandleFirstContainer.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//displayMsg[text()=\"No Error\"]", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
                        // This reloads the domain object so the check uses the stored position
                        // rather than only the response XML.
                        Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                        TestCase.assertNotNull(container);
                        // getPosition() is assumed to be non-null for a container that has just
                        // been rehandled. A null position would throw here instead of failing the
                        // assertion.
                        String locSlot = container.getPosition().getLocSlot();
                        TestCase.assertEquals(inRehandlePos, locSlot);
                    }

                };
        template.initAndExecute();
    }
}
