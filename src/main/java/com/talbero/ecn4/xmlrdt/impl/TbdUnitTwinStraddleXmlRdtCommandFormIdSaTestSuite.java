/*
 * Drives the straddle carrier's XML RDT message handling through twin TBD-unit jobs from start to
 * finish. It sends XML request strings and checks each response with XPath, then checks
 * domain-object state. Each public test wraps its scenario in an anonymous CacheTemplate whose
 * execute body calls setup helpers in a fixed order: createTbdUnit places the containers and sets
 * the TBD units' line operator, prepareTwinWorkInstructions pairs two work instructions and binds
 * them to the TBD units, prepareStraddles logs in CHE 701 and makes it available, and a dispatch
 * helper hands it the work. Each later message step relies on the form and job-step state that the
 * step before it left on the CHE.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.AbstractUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * The class-level TestNG annotation places every public method in the xmlrdt group and makes every
 * public void method a test, including the one declared without its own annotation.
 */
@Test(groups = {"xmlrdt"})
public class TbdUnitTwinStraddleXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Covers the path where the straddle asks for its job list while idle, before the twin TBD
    // work is dispatched. The dispatch step then expects FORM_DISPATCH instead of
    // FORM_EMPTY_TO_ORIGIN.
    @Test
    public void testTwinTbdUnitStraddleJobListWorkFlow() {
        // DEFAULT_MULE_TEST is the configuration for every MSK line-operator test in this class.
        // The two MSC tests further down use TestConfiguration.DEFAULT instead.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Each setup step changes shared domain state that a later one reads, so keep this
                // order. The dispatch checks expect both the MSK line operator written here and
                // the twin pairing written by prepareTwinWorkInstructions.
                createTbdUnit("MSK", context);
                // Work instruction 1 is planned to 331A04.A and becomes the FWD twin bound to
                // TBD_000051. Work instruction 2 is planned to 331A06.A and becomes the AFT twin
                // bound to TBD_000052.
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                // The job list request is sent while the CHE is on FORM_IDLE. Only a non-null
                // reply is checked, so its effect shows up only in the form that the next step
                // expects.
                straddleJobList(context);
                // Unlike dispatchTwinMSKTBDToStraddle, this dispatch expects the CHE to show
                // FORM_DISPATCH. The TBD units and the MSK line operator are checked the same way.
                dispatchTwinTBDToStraddleInJoblist(context);

            }
        };
        // Nothing in the execute body runs until this call; the anonymous subclass only supplies
        // the steps.
        template.initAndExecute();
    }

    // A full twin cycle in which the TBD units themselves are lifted and carried, with no merge
    // into real containers: dispatch, arrival at origin, lift of both TBD units, arrival at
    // destination, and a drop into two slots.
    @Test
    public void testTbdUnitTwinStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                createTbdUnit("MSK", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                // dispatchTwinMSKTBDToStraddle and straddleAtTwinOrigin are class-level helpers
                // shared by many tests. The four steps after them are private to this anonymous
                // class.
                dispatchTwinMSKTBDToStraddle(context);
                // Arrival at origin must come before the lift, because straddleLiftTbds sends
                // formId FORM_EMPTY_AT_ORIGIN.
                straddleAtTwinOrigin(context);
                straddleLiftTbds(context);
                // Resolves to the straddleTwinAtDest declared in this anonymous class, not the
                // class-level one, because Java searches the innermost class first. Here the
                // destination check therefore looks for tbdunit elements instead of containers
                // TEST0000001 and TEST0000002.
                straddleTwinAtDest(context);
                straddleTwinDrop(context);

            }

            // Drops both carried TBD units at the planned slots 331A04.A (AFT) and 331A06.A (FWD).
            // It expects the CHE back at FORM_IDLE with job step IDLE. Unlike the class-level
            // straddleTwinPDSDrop, this message has no SPOS attribute.
            private void straddleTwinDrop(IEcn4Context inContext) throws Exception {
                //Drop twin TBDUnit from DEST Row
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='701' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='AFT'  />" +
                        "    <position PPOS='331A06.A' JPOS='FWD'  />" +
                        "  </che>" +
                        "</message>";
                // Only the form id of the reply root is matched here. The job step is verified
                // separately through the domain object below, so both the XML view and the model
                // must agree that the CHE is idle.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // CHE 701 is looked up again after the message has been handled, so the assertion
                // reads the state the handler left.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Destination check for the unmerged path. After arriving at row 331A the CHE must be
            // on FORM_LADEN_AT_DEST, and the follow-up view must still list both TBD units,
            // because they were lifted as TBD units rather than merged into containers.
            private void straddleTwinAtDest(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='B' to FORM_LADEN_AT_DEST at '331A'
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                // After each step, a 2609 message carrying only the CHID fetches the CHE's current
                // view, and one XPath is matched against that reply per call.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                // A separate request is needed because each call matches only one XPath.
                // TBD_000052 is the AFT twin bound to work instruction 2.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                // Throughout this suite LADEN_AT_ROW goes with FORM_LADEN_AT_DEST, and
                // LADEN_TO_ROW goes with FORM_LADEN_TO_DEST.
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lifts both TBD units by EQID from PPOS MAIN, TBD_000051 as FWD and TBD_000052 as
            // AFT, matching the pairing set in prepareTwinWorkInstructions. It then expects the
            // work executions of both instructions to reach CARRY_UNDERWAY.
            private void straddleLiftTbds(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <container EQID='TBD_000051' JPOS='FWD'  >" +
                        "       <position PPOS='MAIN'/>" +
                        "    </container>" +
                        "    <container EQID='TBD_000052' JPOS='AFT' >" +
                        "       <position PPOS='MAIN'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                // "No Error" marks a lift accepted without a merge or rehandle. Compare the
                // merge-on-lift steps, whose display text names the merged containers instead.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
                // WORK_INSTRUCTION_KEY_HOLDER_1A is built from the same value as
                // WORK_INSTRUCTION_KEY_HOLDER_1, so this is the FWD instruction. The second lookup
                // below uses holder 2 for the AFT one.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1A.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The move stage is read from the execution attached to the instruction. If that
                // execution were null, this line would fail with a NullPointerException instead of
                // an assertion message.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
                workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
            }
        };
        template.initAndExecute();
    }

    // Twin path through an explicit merge at origin. A single-container merge is refused first,
    // then both containers are merged onto the TBD jobs, and the pair is lifted by yard position,
    // carried and dropped.
    @Test
    public void testTbdUnitTwinPDSStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                // Shows that naming only one container for twin TBD jobs is refused. TBD_000051
                // keeps its work instruction afterwards.
                straddleMergeSingleOfTwins(context);
                // Merges TEST0000001 into TBD_000051 and TEST0000002 into TBD_000052 in a single
                // message. From here on the CHE view shows containers, not TBD units.
                straddleMergeTwins(context);
                straddleTwinPDSLift(context);
                // This call reaches the class-level straddleTwinAtDest, which expects containers
                // TEST0000001 and TEST0000002 on the CHE.
                straddleTwinAtDest(context);
                straddleTwinPDSDrop(context);
            }

            // Lifts by yard position after the explicit merge. 303A01.A holds TEST0000001 and
            // 303A03.A holds TEST0000002, as placed by createTbdUnit, and they are sent as AFT and
            // FWD. The message carries no formId.
            private void straddleTwinPDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='AFT'  />" +
                        "    <position PPOS='303A03.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                // The view must list a container whose line operator is MSK, the same value
                // createTbdUnit gave the TBD units in this test.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                // The expected text still names both containers as merged, although
                // straddleMergeTwins already merged them. The same wording is expected when no
                // explicit merge came before the lift.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Success Lifted: TEST0000001, TEST0000002 merged to TBD job\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Merge-on-lift path. No 'G' merge message is sent, so the lift by yard positions is what
    // joins TEST0000001 and TEST0000002 to the TBD jobs.
    @Test
    public void testTbdUnitTwinPDSMergeOnLiftStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                // This local helper uses the same positions and checks as its namesake in
                // testTbdUnitTwinPDSStraddleWorkFlow. Each anonymous class keeps its own copy, so
                // editing one leaves the other unchanged.
                straddleTwinPDSLift(context);
                straddleTwinAtDest(context);
                straddleTwinPDSDrop(context);

            }

            // The lift at 303A01.A and 303A03.A, where createTbdUnit put TEST0000001 and
            // TEST0000002, is the step that performs the merge in this test.
            private void straddleTwinPDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='AFT' />" +
                        "    <position PPOS='303A03.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Success Lifted: TEST0000001, TEST0000002 merged to TBD job\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // De-twin on lift. Only TEST0000001 is lifted from 303A01.A in the centre slot, so a single
    // container joins TBD_000051's job and the twin pair is split. The carry and drop then handle
    // one container bound for 331A04.A.
    @Test
    public void testTbdUnitTwinPDSDeTwinOnLiftStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                straddleSinglePDSLift(context);
                straddleSingleAtDest(context);
                // This is the local single-slot drop; the class-level twin drop is not used in
                // this test.
                straddleSinglePDSDrop(context);

            }

            // Lifts one container by yard position in the centre slot. Afterwards it expects the
            // merge text for TEST0000001 alone, both origin and destination positions in the view,
            // no work instructions left on TBD_000051, and the CHE at LADEN_TO_ROW.
            private void straddleSinglePDSLift(IEcn4Context inContext) throws Exception {
                // The reference is taken before the lift because the work-instruction count below
                // is made on this same TBD unit after the merge.
                TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
                TestCase.assertNotNull(tbdUnitBeforeMerge);
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Even a one-container lift leaves the CHE laden and heading to the destination on
                // FORM_LADEN_TO_DEST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Success Lifted: TEST0000001 merged to TBD job\"]", inContext);
                // Both the origin 303A01.A and the FWD instruction's planned destination 331A04.A
                // must appear in the view.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//position[@PPOS='303A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                // Zero work instructions on TBD_000051 shows its instruction no longer belongs to
                // it. Compare straddleMergeSingleOfTwins, where a refused merge leaves exactly
                // one.
                List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
                TestCase.assertEquals(0, tbdUnitWorkInstructions.size());
                // TEST0000001 must still resolve as a domain object after being joined to the TBD
                // job.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Arrival at destination row 331A with one container. The view must list TEST0000001
            // and a container with line operator MSK, and the job step must be LADEN_AT_ROW.
            private void straddleSingleAtDest(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='B' to FORM_LADEN_AT_DEST at '331A'
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drops the single container in the centre slot at 331A04.A, the FWD instruction's
            // planned slot. FORM_IDLE is expected after this one drop, with nothing sent for the
            // AFT slot 331A06.A.
            private void straddleSinglePDSDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='701' action='D' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // De-twin on merge. The merge message names only TEST0000001 for TBD_000051 and is expected to
    // succeed. The same input is refused in straddleMergeSingleOfTwins, where the state context
    // was not primed by setUserMsgToStateContext.
    @Test
    public void testTbdUnitTwinPDSDeTwinOnMergeStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                // Writes an attribute into CHE 701's state context before any work is prepared or
                // dispatched. This priming is the setup that differs from the PDS test's refused
                // single merge.
                setUserMsgToStateContext(context, "701");
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                // Merges one container while at origin. The lift that follows expects "No Error"
                // rather than a merge message.
                assertEnterSingleValidContainerID(context);
                straddleSinglePDSLift(context);
                straddleSingleAtDest(context);
                straddleSinglePDSDrop(context);

            }

            // Sends a 'G' message that lists container TEST0000001 and TBD unit TBD_000051 as
            // sibling elements and expects the single merge to succeed. The CHE stays on
            // FORM_EMPTY_AT_ORIGIN, WORKING at EMPTY_AT_ROW; TBD_000051 is left with no work
            // instructions, and the view shows both 303A01.A and 331A04.A.
            private void assertEnterSingleValidContainerID(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='701' action='G'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "    <tbdunit EQID='TBD_000051'/>" +
                        "  </che>" +
                        "</message>";

                TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
                TestCase.assertNotNull(tbdUnitBeforeMerge);
                // A merge does not move the CHE. The reply form stays FORM_EMPTY_AT_ORIGIN whether
                // the merge succeeds or is refused, so only the display text below tells the two
                // apart.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()='Success: TEST0000001 merged to TBD job']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//position[@PPOS='303A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                // Counted on the TBD unit fetched before the merge; zero means its work
                // instruction was taken off it.
                List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
                TestCase.assertEquals(0, tbdUnitWorkInstructions.size());
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Besides the job step, the CHE status must be WORKING, so the merge keeps the CHE
                // on its job.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Lift of the container that was already merged, from 303A01.A. Unlike the
            // de-twin-on-lift version, this message carries formId FORM_EMPTY_AT_ORIGIN and
            // expects "No Error" instead of a merge text.
            private void straddleSinglePDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Same checks as the destination step in the de-twin-on-lift test, kept as a separate
            // private copy in this anonymous class.
            private void straddleSingleAtDest(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='B' to FORM_LADEN_AT_DEST at '331A'
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Single centre-slot drop at 331A04.A that ends the de-twinned job at FORM_IDLE and
            // job step IDLE.
            private void straddleSinglePDSDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='701' action='D' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Rehandle path. A third container, TEST0000003, with its own plan sits at 303A02.A between
    // the twin containers. Two lifts that include it are turned into rehandles before the correct
    // pair is lifted and delivered.
    @Test
    public void testTbdUnitTwinPDSLiftInvalidStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                // Places TEST0000003 at 303A02.A, with work instruction 3 planned to 331A02.A. The
                // refusal texts later name this planned container as the reason no merge is
                // allowed.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "331A02.A", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                //Lift Fwd slot first
                straddleTwinPDSLiftFirstInvalid(context);
                //Drop back to origin by flipping slots to Aft and then Fwd
                straddleTwinRehandleFirstDrop(context);
                //Lift Aft slot first
                straddleTwinPDSLiftSecondInvalid(context);
                //Drop back to origin by flipping slots to Aft and then Fwd
                straddleTwinRehandleFirstDrop(context);
                // TEST0000002 now sits at 303A05.A after the rehandle drops, so the final lift
                // pairs 303A01.A with 303A05.A.
                straddleTwinPDSLift(context);
                straddleTwinAtDest(context);
                straddleTwinPDSDrop(context);

            }

            // The FWD position 303A05.A is where straddleTwinRehandleFirstDrop left TEST0000002.
            // The AFT position 303A01.A still holds TEST0000001 from setup.
            private void straddleTwinPDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Success Lifted: TEST0000001, TEST0000002 merged to TBD job\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lifts 303A02.A as AFT and 303A03.A as FWD, which picks up TEST0000003 and
            // TEST0000002. Because TEST0000003 is planned, the lift becomes a rehandle of both:
            // the form turns to FORM_REHANDLE and the CHE stays at EMPTY_AT_ROW.
            private void straddleTwinPDSLiftFirstInvalid(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A02.A' JPOS='AFT' />" +
                        "    <position PPOS='303A03.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                // The whole display text is compared, so it must list both rehandled containers
                // and name TEST0000003 as the planned container that blocks the merge.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Lifted rehandle(s) TEST0000002, TEST0000003 because Merge not allowed for planned container TEST0000003\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drops the rehandled pair at 303A04.A (AFT) and 303A05.A (FWD), so TEST0000003 lands
            // on 303A04.A and TEST0000002 on 303A05.A. The form returns to FORM_EMPTY_TO_ORIGIN
            // and both TBD units reappear with line operator MSK, while the job step stays
            // EMPTY_AT_ROW.
            private void straddleTwinRehandleFirstDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='D' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                // The text lists the containers in the same order as the slots, TEST0000003 to
                // 303A04.A and TEST0000002 to 303A05.A, which the getLocSlot checks below confirm.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Container(s) TEST0000003, TEST0000002 set to 303A04.A, 303A05.A\"]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSK']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                // The slot checks read the containers' own location, so they prove the drop
                // changed the domain model, not just the reply text.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A04.A", container.getLocSlot());
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A05.A", container.getLocSlot());
            }

            // Second rehandle. The pair now at 303A04.A and 303A05.A is lifted again, and because
            // TEST0000003 is still among them it gets the same refusal text as the first attempt.
            private void straddleTwinPDSLiftSecondInvalid(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Lifted rehandle(s) TEST0000002, TEST0000003 because Merge not allowed for planned container TEST0000003\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Confirm path. Lifting two positions where the setup put no container makes the CHE ask which
    // containers were lifted. The answer names the planned TEST0000003, so the lift becomes a
    // rehandle before the right pair is lifted.
    public void testTbdUnitTwinPDSLiftConfirmStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "331A02.A", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                // This local version passes through FORM_TBDUNIT_CONFIRM_CONTAINER before it
                // reaches FORM_REHANDLE.
                straddleTwinPDSLiftFirstInvalid(context);
                //Drop back to origin by flipping slots to Aft and then Fwd
                straddleTwinRehandleFirstDrop(context);
                // okay meaning no mark as rehandle
                straddleTwinPDSLift(context);
                // The class-level destination and drop helpers check TEST0000001 and TEST0000002,
                // the pair the final lift merged.
                straddleTwinAtDest(context);
                straddleTwinPDSDrop(context);
            }

            // This test's rehandle drop left TEST0000002 at 303A04.A, so the FWD position here is
            // 303A04.A rather than 303A05.A as in the other rehandle tests.
            private void straddleTwinPDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='AFT' />" +
                        "    <position PPOS='303A04.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Success Lifted: TEST0000001, TEST0000002 merged to TBD job\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lifts 303A05.A and 303A06.A and expects FORM_TBDUNIT_CONFIRM_CONTAINER with "Please
            // confirm container to be lifted". A 2631 reply then names TEST0000002 as AFT and
            // TEST0000003 as FWD, and the planned TEST0000003 turns the result into a rehandle.
            private void straddleTwinPDSLiftFirstInvalid(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A05.A' JPOS='AFT' />" +
                        "    <position PPOS='303A06.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
                String inputMsg2 = "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='701'>" +
                        "    <container EQID='TEST0000002' JPOS='AFT' />" +
                        "    <container EQID='TEST0000003' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";
                // The reply form is FORM_REHANDLE. The text gives only the refusal reason, without
                // the "Lifted rehandle(s)" prefix seen when positions are lifted directly.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Merge not allowed for planned container TEST0000003\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                // The confirm exchange does not move the CHE off the row, so the job step is still
                // EMPTY_AT_ROW.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Same drop message as in the other rehandle tests, but the confirmed order put
            // TEST0000002 at AFT. So TEST0000002 lands on 303A04.A and TEST0000003 on 303A05.A,
            // the reverse of the other tests.
            private void straddleTwinRehandleFirstDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='D' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSK']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                // These slot expectations follow the JPOS each container was given in the confirm
                // reply, AFT to 303A04.A and FWD to 303A05.A.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A05.A", container.getLocSlot());
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A04.A", container.getLocSlot());
            }
        };
        template.initAndExecute();
    }

    // Same rehandle sequence as testTbdUnitTwinPDSLiftInvalidStraddleWorkFlow but without the
    // arrival at origin. Every job-step check before the final lift therefore expects EMPTY_TO_ROW
    // instead of EMPTY_AT_ROW.
    @Test
    public void testTbdUnitTwinPDSLiftInvalidEarlyStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "331A02.A", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                //Not moving straddle to FORM_EMPTY_AT_Origin so no Merging transaction.
                //Lift Fwd slot first
                straddleTwinPDSLiftFirstInvalid(context);
                //Drop back to origin by flipping slots to Aft and then Fwd
                straddleTwinRehandleFirstDrop(context);
                //Lift Aft slot first
                straddleTwinPDSLiftSecondInvalid(context);
                //Drop back to origin by flipping slots to Aft and then Fwd
                straddleTwinRehandleFirstDrop(context);
                // The final lift still merges both containers, although the CHE never reported
                // arrival at origin.
                straddleTwinPDSLift(context);
                straddleTwinAtDest(context);
                straddleTwinPDSDrop(context);

            }

            // Same message and checks as the final lift in the arrived-at-origin rehandle test,
            // kept as this class's own private copy.
            private void straddleTwinPDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//container[@LOPR='MSK']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Success Lifted: TEST0000001, TEST0000002 merged to TBD job\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void straddleTwinPDSLiftFirstInvalid(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A02.A' JPOS='AFT' />" +
                        "    <position PPOS='303A03.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Lifted rehandle(s) TEST0000002, TEST0000003 because Merge not allowed for planned container TEST0000003\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                // EMPTY_TO_ROW here, where the arrived-at-origin version of this step expects
                // EMPTY_AT_ROW.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drop assertions match the arrived-at-origin version except for the expected job
            // step.
            private void straddleTwinRehandleFirstDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='D' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Container(s) TEST0000003, TEST0000002 set to 303A04.A, 303A05.A\"]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSK']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                // The CHE stays at EMPTY_TO_ROW after the rehandle drop, just as it was before the
                // lift.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A04.A", container.getLocSlot());
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A05.A", container.getLocSlot());
            }

            // Second rehandle lift of the pair at 303A04.A and 303A05.A, again refused because of
            // TEST0000003, with the CHE still at EMPTY_TO_ROW.
            private void straddleTwinPDSLiftSecondInvalid(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='AFT' />" +
                        "    <position PPOS='303A05.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Lifted rehandle(s) TEST0000002, TEST0000003 because Merge not allowed for planned container TEST0000003\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Refused merges. Two 'G' messages each pair TEST0000003 with one of the TBD units. Both must
    // leave the TBD units in place and keep the CHE WORKING at EMPTY_AT_ROW on
    // FORM_EMPTY_AT_ORIGIN.
    @Test
    public void testTbdUnitTwinPDSMergeInvalidStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                dispatchTwinMSKTBDToStraddle(context);
                straddleAtTwinOrigin(context);
                straddleMergeInvalidFirstOfTwins(context);
                straddleMergeInvalidSecondOfTwins(context);
            }

            // Offers TEST0000003 to TBD_000051 and TEST0000002 to TBD_000052. The refusal names
            // TEST0000003, and the view must still show both TBD units with line operator MSK.
            private void straddleMergeInvalidFirstOfTwins(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='701' action='G'>" +
                        "   <container EQID='TEST0000003'>" +
                        "       <tbdunit EQID='TBD_000051'/>" +
                        "   </container>" +
                        "   <container EQID='TEST0000002'>" +
                        "       <tbdunit EQID='TBD_000052'/>" +
                        "   </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Merge not allowed for planned container TEST0000003\"]", inContext);
                // The TBD units still listed after the refusal show that neither container was
                // joined, including the valid TEST0000002.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSK']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Now TEST0000003 is offered to TBD_000052, with TEST0000001 for TBD_000051. The
            // refusal and the checks are the same, so TEST0000003 is refused whichever twin it is
            // paired with.
            private void straddleMergeInvalidSecondOfTwins(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='701' action='G'>" +
                        "   <container EQID='TEST0000001'>" +
                        "       <tbdunit EQID='TBD_000051'/>" +
                        "   </container>" +
                        "   <container EQID='TEST0000003'>" +
                        "       <tbdunit EQID='TBD_000052'/>" +
                        "   </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//displayMsg[text()=\"Merge not allowed for planned container TEST0000003\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSK']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

    // Class-level drop shared by the merged-container tests. It drops at 331A04.A (AFT) and
    // 331A06.A (FWD) with SPOS 2 and expects FORM_IDLE and job step IDLE.
    private void straddleTwinPDSDrop(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='701' action='D' SPOS='2'>" +
                "    <position PPOS='331A04.A' JPOS='AFT' />" +
                "    <position PPOS='331A06.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    // Class-level arrival at row 331A for the merged path. The view must list containers
    // TEST0000001 and TEST0000002 with line operator MSK. The unmerged test hides this method
    // behind a local version that checks TBD units instead.
    private void straddleTwinAtDest(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        //Bring straddle action='B' to FORM_LADEN_AT_DEST at '331A'
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//container[@LOPR='MSK']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Merges both twin containers at origin in one 'G' message, with each container element
    // wrapping the TBD unit it joins. Afterwards the view lists both containers plus the origin
    // 303A01.A and destination 331A04.A, TBD_000051 has no work instructions left, and the CHE
    // stays WORKING at EMPTY_AT_ROW.
    private void straddleMergeTwins(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='G'>" +
                "   <container EQID='TEST0000001'>" +
                "       <tbdunit EQID='TBD_000051'/>" +
                "   </container>" +
                "   <container EQID='TEST0000002'>" +
                "       <tbdunit EQID='TBD_000052'/>" +
                "   </container>" +
                "  </che>" +
                "</message>";

        // Both TBD units must exist before the merge. Only TBD_000051's instructions are counted
        // afterwards; TBD_000052 is only checked to exist.
        TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
        TestCase.assertNotNull(tbdUnitBeforeMerge);
        TbdUnit tbdUnitBeforeMerge2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000052"), inContext);
        TestCase.assertNotNull(tbdUnitBeforeMerge2);
        // The form stays FORM_EMPTY_AT_ORIGIN, so the success text below is the proof that the
        // merge was accepted.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"Success: TEST0000001, TEST0000002 merged to TBD job\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@PPOS='303A01.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);
        // Zero on the unit fetched before the merge shows its instruction was taken off it. After
        // the refused merge in straddleMergeSingleOfTwins, the same count is 1.
        List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
        TestCase.assertEquals(0, tbdUnitWorkInstructions.size());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    // Single-container 'G' message against twin TBD jobs without a primed state context. The merge
    // is refused with "Only One container information is provided for Detwin of twin TBD jobs",
    // both TBD units stay, and TBD_000051 keeps exactly one work instruction.
    private void straddleMergeSingleOfTwins(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='G'>" +
                "     <container EQID='TEST0000001'/>" +
                "     <tbdunit EQID='TBD_000051'/>" +
                "  </che>" +
                "</message>";

        TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inContext);
        TestCase.assertNotNull(tbdUnitBeforeMerge);
        TbdUnit tbdUnitBeforeMerge2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000052"), inContext);
        TestCase.assertNotNull(tbdUnitBeforeMerge2);
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"Only One container information is provided for Detwin of twin TBD jobs\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
        // The view must contain a tbdunit element whose ContainerID is TEST0000001, next to both
        // planned destinations 331A04.A and 331A06.A.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@ContainerID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@PPOS='331A06.A']", inContext);
        List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
        // Exactly one instruction remains on TBD_000051, the FWD one bound to it by
        // prepareTwinWorkInstructions, so nothing was merged.
        TestCase.assertEquals(1, tbdUnitWorkInstructions.size());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    // Line-operator mismatch. The TBD units get MSC while the containers report MSK, so lifting
    // the twin positions yields a rehandle instead of a merge. Runs under
    // TestConfiguration.DEFAULT.
    @Test
    public void testTbdUnitPDSUnResolveTwinStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // MSC goes to both TBD units, because createTbdUnit applies one map to each of
                // them.
                createTbdUnit("MSC", context);

                prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A06.A", context);
                prepareStraddles(context);
                // The MSC dispatch and arrival helpers differ from their MSK counterparts only in
                // the expected tbdunit LOPR value.
                dispatchTwinMSCTBDToStraddle(context);
                straddleAtTwinOriginMSC(context);
                straddleTwinPDSUnResolvedLift(context);
            }
        };
        template.initAndExecute();
    }

    // Re-route of a single TBD job. A plain plan to 331A01.A is dispatched and the TBD unit is
    // lifted by EQID; the drop at 331A03.A, a slot other than the planned one, must still complete
    // the carry.
    @Test
    public void testTbdUnitStraddleReRouteWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                createTbdUnit("MSC", context);
                // preparePlan turns the first work instruction into a non-twin plan bound to
                // TBD_000051, instead of pairing two instructions as the twin tests do.
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                straddleAtOriginMSC(context);
                straddleLift(context);
                straddleAtDestMSC(context);
                // Completes at a position other than LOC_SLOT 331A01.A, and the job is still
                // expected to reach CARRY_COMPLETE.
                straddleCompleteToNewPosition(context);
            }
        };
        template.initAndExecute();
    }

    // Returns the unit's work instructions as listed by
    // getWorkInstructionsByMoveStageAndMoveNumber, read inside the context's read action. The
    // tests compare the size of this list to 0 after a merge and to 1 after a refused merge.
    @NotNull
    private List<WorkInstruction> getWorkInstructions(@NotNull final IEcn4Context inContext, @NotNull final AbstractUnit inUnit) {
        // runReadAction hands back the Callable's result, so the list reflects the unit as it is
        // at the moment of the call.
        List<WorkInstruction> workInstructions = inContext.runReadAction(new Callable<List<WorkInstruction>>() {
            @Override
            public List<WorkInstruction> call() throws Exception {
                // inUnit and inContext are declared final so that the anonymous Callable can
                // capture them.
                return inUnit.getWorkInstructionsByMoveStageAndMoveNumber(inContext);
            }
        });
        return workInstructions;
    }

    // Dispatches both twin instructions to CHE 701 in the test that asks for a job list first. It
    // expects FORM_DISPATCH, both TBD units with MSK in the view, and job step EMPTY_TO_ROW.
    private void dispatchTwinTBDToStraddleInJoblist(IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The list puts the FWD instruction 1A before the AFT instruction 2A; the third argument
        // is passed as null.
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A, WORK_INSTRUCTION_KEY_HOLDER_2A), null);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSK']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Dispatches the twin pair to CHE 701 and expects FORM_EMPTY_TO_ORIGIN, both TBD units listed
    // with line operator MSK, and job step EMPTY_TO_ROW. Most twin tests start their message flow
    // from this state.
    private void dispatchTwinMSKTBDToStraddle(IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A, WORK_INSTRUCTION_KEY_HOLDER_2A), null);
        // Dispatch happens through the delegate, not by message, so the CHE's new form is seen
        // only through this follow-up 2609 request.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSK']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Same dispatch as the MSK version, checked against line operator MSC for the mismatch test.
    private void dispatchTwinMSCTBDToStraddle(IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A, WORK_INSTRUCTION_KEY_HOLDER_2A), null);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSC']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Dispatches only instruction 1A for the single-job re-route test. The first WorkInstruction
    // found is only checked for existence before dispatch.
    private void dispatchTBDToStraddle(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
        TestCase.assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // Only 1A is in the list, so the CHE receives one job and only TBD_000051 is expected in
        // the view.
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A), null);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSC']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Arrival at origin for the single-job test. 'B' with PPOS MAIN moves the CHE to
    // FORM_EMPTY_AT_ORIGIN and EMPTY_AT_ROW, with "No Error" and only TBD_000051 expected in the
    // view.
    private void straddleAtOriginMSC(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='MAIN'/>" +
                "  </che>" +
                "</message>";

        //Bring straddle action='B' to FORM_EMPTY_AT_ORIGIN at 'MAIN'
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSC']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Twin arrival at origin for the MSC test. It checks both TBD units and line operator MSC.
    private void straddleAtTwinOriginMSC(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='MAIN'/>" +
                "  </che>" +
                "</message>";

        //Bring straddle action='B' to FORM_EMPTY_AT_ORIGIN at 'MAIN'
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSC']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Twin arrival at origin at PPOS MAIN. The form becomes FORM_EMPTY_AT_ORIGIN with "No Error",
    // both TBD units stay listed with line operator MSK, and the job step moves from EMPTY_TO_ROW
    // to EMPTY_AT_ROW. Every MSK merge or lift step expects this state first, except in the
    // early-lift test that skips this step.
    private void straddleAtTwinOrigin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='MAIN'/>" +
                "  </che>" +
                "</message>";

        //Bring straddle action='B' to FORM_EMPTY_AT_ORIGIN at 'MAIN'
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSK']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Lifts TBD_000051 by EQID in the centre slot, also giving PPOS MAIN. Success means "No
    // Error", FORM_LADEN_TO_DEST and job step LADEN_TO_ROW.
    private void straddleLift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='L' SPOS='2'>" +
                "    <container EQID='TBD_000051' JPOS='CTR'/>" +
                "    <position PPOS='MAIN' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";

        //Bring straddle action='L' to FORM_LADEN_TO_DEST at 331A
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Lifts with FWD at 303A01.A and AFT at 303A03.A, the reverse of the JPOS order in the
    // merge-on-lift messages. The containers' line operator MSK differs from the TBD units' MSC,
    // so both become rehandles and the CHE stays at EMPTY_AT_ROW.
    private void straddleTwinPDSUnResolvedLift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='L' SPOS='2'>" +
                "    <position PPOS='303A01.A' JPOS='FWD' />" +
                "    <position PPOS='303A03.A' JPOS='AFT' />" +
                "  </che>" +
                "</message>";

        // The container element in the view still reports MSK, the containers' own line operator,
        // because no merge took place.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//container[@LOPR='MSK']", inContext);
        // The text names container TEST0000001 with MSK and TBD unit TBD_000052 with MSC. The
        // XPath compares the whole string, so any change in wording or quoting fails it.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//displayMsg[text()=\"Lifted rehandle(s) TEST0000001, TEST0000002 because Merge not allowed since line operator for 'TEST0000001' (MSK) and 'TBD_000052' (MSC) do not match\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Arrival at row 331A for the single MSC job. The view must still list TBD_000051 with line
    // operator MSC, since no container was merged.
    private void straddleAtDestMSC(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        //Bring straddle action='B' to FORM_LADEN_AT_DEST at '331A'
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@LOPR='MSC']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Drops at 331A03.A instead of the plan's 331A01.A. Both the idle CHE and the 1A work
    // execution at CARRY_COMPLETE are required.
    private void straddleCompleteToNewPosition(IEcn4Context inContext) throws Exception {
        // This drop sends no SPOS attribute and a single centre position.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "      <position PPOS='331A03.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        // Looked up by the 1A key, the same key dispatchTBDToStraddle sent to the CHE.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1A.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
    }

    // Only CHE 701 is prepared, as a straddle; every message in this suite uses CHID 701.
    private void prepareStraddles(IEcn4Context inContext) {
        String[] eqids = {"701"};
        // prepareEquipment takes an array, and every id in it gets the same kind, operating mode,
        // login and availability messages.
        prepareEquipment(eqids, CheKind.STRAD, inContext);
    }

    // Asks for a job list for CHE 701 from FORM_IDLE with size 6. Only a non-null reply is
    // required; no XPath is checked.
    private void straddleJobList(IEcn4Context inContext) {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='701'>" +
                "    <joblist fromEQID='' size='6'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage;
        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
    }

    // For each id it loads the CHE, writes its kind and the SELF_COMPLETE operating mode straight
    // into fields, then sends the login message followed by the availability message. Fails the
    // test at once if an id has no CHE.
    private void prepareEquipment(String[] inStraddleIDs, CheKind inCheKind, IEcn4Context inContext) {
        for (String eqid : inStraddleIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            TestCase.assertNotNull(che);
            // The enum ordinal is stored as a long in _cheKind, so the value depends on the
            // constant's position in CheKind: the first constant stores 0, the second 1.
            // Reordering CheKind changes what is written here.
            Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
            // SELF_COMPLETE is stored the same way, by ordinal, into _cheOperatingMode.
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            // Login is sent before availability, and both use the same login 1234 and pool
            // UNASSIGNED.
            loginEquipment(eqid, inContext);
            becomeAvailableEquipment(eqid, inCheKind, inContext);
        }
    }

    // Sends a FORM_LOGIN 2632 message for the given CHE with AVAL 'L', program CHE, login 1234 and
    // pool UNASSIGNED. Only a non-null reply is checked.
    private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage;
        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
    }

    // Sends a 2632 message with AVAL 'A' and TRAL 'Y' for the same login and pool. Only a non-null
    // reply is checked.
    private void becomeAvailableEquipment(@NotNull final String inEqid, @NotNull final CheKind inCheKind, IEcn4Context inContext) {
        // Both branches of the conditional produce FORM_UNAVAILABLE, so the CHE kind does not
        // change the message text.
        final String inputMsg = "<message type='2632' formId='" + (CheKind.STRAD.equals(inCheKind) ? "FORM_UNAVAILABLE" : "FORM_UNAVAILABLE") + "' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage;
        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
    }

    // Sets up a single non-twin plan. TEST0000001 goes to 303A01.A, and the first work instruction
    // found is set to PLANNED with twin marker 'X', no intended twin carry and slot 331A01.A. That
    // instruction is then bound to TBD_000051 instead of a container.
    static void preparePlan(@NotNull final IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
        // The move stage is set directly on the work execution before the metafield update, with
        // false as the second argument.
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        // The map holds boxed values: 'X' is stored as a Character and false as a Boolean, and
        // DomainModelTestUtil.update receives them in that form.
        changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(workInstruction, changedValues, inContext);
        // Binding to the TBD unit comes last, after the plan fields are written.
        mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
    }

    // Rebinds a work instruction from a container to a TBD unit. The container gkey and pkey are
    // set to null and the TBD unit's own G_KEY and P_KEY are copied in. Afterwards the instruction
    // must report no container and a TBD unit, and the test fails if the natural key finds no TBD
    // unit.
    static void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction,
                                            @NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey,
                                            @NotNull IEcn4Context inContext) {
        TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
        TestCase.assertNotNull(tbdUnit);
        Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        // The container keys are cleared in the same update that sets the TBD keys.
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        // Both keys are copied from the TBD unit as read at this moment.
        changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
        changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
        DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
        // Checked on the same object passed in, so getContainer and getTbd must reflect the update
        // on that instance.
        TestCase.assertNull(inWorkInstruction.getContainer());
        TestCase.assertNotNull(inWorkInstruction.getTbd());
    }

    // Pairs two existing work instructions as twins. The first gets TWIN_WITH 'N' and the second
    // 'P', and both get intended twin carry and their own destination slot. The assertions expect
    // 'N' to give isTwinCarryFwd and 'P' to give isTwinCarryAft. The first is then bound to
    // TBD_000051 and the second to TBD_000052, which fixes the FWD and AFT TBD units for every
    // later step.
    private void prepareTwinWorkInstructions(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder1,
                                             @NotNull final String inWorkInstructionOnePosition,
                                             @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder2,
                                             @NotNull final String inWorkInstructionTwoPosition,
                                             @NotNull final IEcn4Context inContext) {

        // Loaded by key, so the key holder must match a work instruction in the loaded data or
        // assertNotNull fails.
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        Map<MetafieldId, Object> changedValuesFwd = new HashMap<MetafieldId, Object>();
        // Only the twin marker, intended carry and slot are changed; other fields of the
        // instruction keep their loaded values.
        changedValuesFwd.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
        changedValuesFwd.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
        changedValuesFwd.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionOnePosition);
        DomainModelTestUtil.update(fwdWorkInstruction, changedValuesFwd, inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        Map<MetafieldId, Object> changedValuesAft = new HashMap<MetafieldId, Object>();
        changedValuesAft.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
        changedValuesAft.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
        changedValuesAft.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionTwoPosition);
        DomainModelTestUtil.update(aftWorkInstruction, changedValuesAft, inContext);

        // The flags are read back from the objects that were just updated.
        TestCase.assertTrue(fwdWorkInstruction.isTwinCarryFwd());
        TestCase.assertTrue(fwdWorkInstruction.getTwinIntendedCarry());
        TestCase.assertTrue(aftWorkInstruction.isTwinCarryAft());
        TestCase.assertTrue(aftWorkInstruction.getTwinIntendedCarry());
        // Sequences are not written here, so this checks the loaded data. With AFT at sequence 8
        // the FWD must be 7, and data where they are not adjacent fails before any message is
        // sent.
        TestCase.assertTrue("FWD must have a sequence value that is one less than AFT", fwdWorkInstruction.getSequence() == (aftWorkInstruction.getSequence() - 1));
        // Binding comes after the twin fields are set and checked, so a failed pairing stops the
        // test before any TBD keys change.
        mapWorkInstructionToTbdUnit(fwdWorkInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
        mapWorkInstructionToTbdUnit(aftWorkInstruction, TBD_UNIT_NATURAL_KEY_2, inContext);
    }

    // Puts an XmlRdtError built from DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE, with a null
    // second argument, into the CHE's state context under CONTAINER_MESSAGE. The state context is
    // reached through the context's XmlRdtManager state machine for that CHE.
    private static void setUserMsgToStateContext(IEcn4Context inContext, String inCheId) {
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        // The state machine is looked up by CHE natural key, so only the given CHE's state context
        // is changed.
        StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get(inCheId));
        final IStateContext stateContext = stateMachine.getStateContext();
        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE, null);
        // The attribute stays in the state context for later messages to that CHE; this method
        // sends no message itself.
        stateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
    }

    // Moves TEST0000002 to 303A03.A and TEST0000001 to 303A01.A, then writes the given line
    // operator and serial ranges to both TBD units. 303A01.A and 303A03.A are the positions the
    // twin lift-by-position messages name.
    static void createTbdUnit(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "303A03.A", inContext);
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
        map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
        // The same map instance is applied to both units, so they always share one line operator;
        // the mismatch test therefore gives both MSC.
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
    }

    // Same as createTbdUnit but also writes TBDU_YARD_POSITION 303A01.A to both TBD units.
    static void createTbdUnitWithPosition(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "303A03.A", inContext);
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
        map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
        map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "303A01.A");
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
    }

    // Natural key of CHE 701, used by the dispatch helpers; other steps build the same key inline
    // with CheNaturalKey.get.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("701");

    // Key holders for three work instructions in the loaded data. Holder 1 becomes the FWD twin,
    // holder 2 the AFT twin, and holder 3 the plan for TEST0000003.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

    // Built from the same values as holders 1 and 2, so lookups through 1A and 2A reach the same
    // work instructions.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1A = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2A = WorkInstructionKeyHolder.get(-203975136L);

    // Containers 1 and 2 are the twin cargo; container 3 is the planned container that blocks
    // merges in the rehandle tests.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

    // TBD_000051 receives the FWD instruction and TBD_000052 the AFT one in
    // prepareTwinWorkInstructions; preparePlan binds only TBD_000051.
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");
}
