/*
 * Drives twin-container scenarios for a yard lift che, mostly che 721, by sending XML request
 * messages and checking what comes back: reply forms, job and work lists, container slots,
 * work-execution move stages and the job-step states of ches. Each test builds an anonymous
 * CacheTemplate whose execute body first seeds the cache and then walks one flow. Seeding places
 * containers in slots, pairs FWD and AFT work instructions as vessel or rail loads, and logs
 * trucks in. The flow runs through job list or idle submit, dispatch, lift, an optional confirm or
 * rehandle step, and a drop into the yard or onto truck 720. Shared private helpers at the end
 * build the request strings and make the follow-up checks, many of them through a 2609 ping of the
 * che. Steps must run in flow order, because each expected form, move stage and job step depends
 * on the state the previous request left in the cache.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import org.jdom.Document;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.ArrayList;
import junit.framework.Assert;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.ecn4.util.XmlTree;
import java.io.IOException;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import org.apache.commons.lang.StringUtils;


/**
 * Runs in the TestNG group xmlrdt. Several pieces come from AbstractXmlRdtCommandFormIdTest:
 * sending requests, checking XPath on replies, checking broadcasts and container plans, and the
 * CHE_720_NK, CHE_721_NK and CHE_723_NK keys. This class adds the scenario bodies and the helpers
 * that build request strings and compare cache state.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  // Natural keys used by the setup calls. The request XML and the XPath checks spell the same
  // containers as literal EQIDs such as 'TEST0000001', so renaming a key without changing those
  // literals breaks the link between what is seeded and what is asserted.
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  // Work instruction key holders. Holders 1 and 3 are passed to prepareTwoLoadMovesVesselLoad as
  // the FWD half of a twin and holders 2 and 4 as the AFT half. The checks look the work
  // instructions up again through the same holders, so the seeded data must already contain these
  // key numbers.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  // Third container, used in swap, rehandle and chassis scenarios as a single move, a rehandled
  // box or a trailer, depending on the test.
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	// Built from 9904, the same number that tests pass first to
	// WorkFlowTestUtil.createContainerAndWorkInstruction when they create TEST0000004, so this
	// holder and that call name the same record. The lowercase l suffix still makes a long
	// literal.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904l);

  // Cancel after a twin lift started from the job list. The che is seeded and joins, TEST0000002
  // is picked from the job list (which has to dispatch both halves), and the pair is lifted. An
  // action 'X' from FORM_DISPATCH_LIFTED must then lead back to FORM_JOB_LIST with both work
  // executions at PLANNED.
  @Test
  public void testRmgPDSJobListCancelWorkFlow() {
    // HPC templates in this file go with the MC... slot names and DEFAULT ones with slots such as
    // 330A04.A; each test's slot strings follow the configuration it is built with.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        // Reads the che back from the cache by CHE_721_NK. Only getShortName() is used later, to
        // address the job-list request.
        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Seeds the twin. TEST0000001 sits at MC10517.1 with work instruction 1 as FWD toward
        // 05082, and TEST0000002 sits at MC10317.1 with work instruction 2 as AFT toward 05083;
        // both are vessel loads.
        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        // Opens the job list from FORM_IDLE. The helper also pings 721 and expects 'No Error'.
        joblistRMG(liftChe.getShortName(), context);

        // Picks only TEST0000002, yet the helper requires both work instructions to stay PLANNED
        // and the work to hold TEST0000001 as job 1 FWD and TEST0000002 as job 2 AFT.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // false means the che is not self-complete, so both work executions must still be PLANNED
        // after the lift. For id 721 the helper expects the pair TEST0000001 and TEST0000002.
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        // The argument names the form the dispatch came from, and the cancel must return to
        // exactly that form.
        assertCancelAfterPDSLift(context, "FORM_JOB_LIST");
      }
    };
    // Starts the template. Everything above only defines it, so no message is sent before this
    // call.
    template.initAndExecute();
  }
  // Same cancel check as the job-list test, but the twin is dispatched by an action 'A' on
  // TEST0000002 from FORM_IDLE, so the cancel must return to FORM_IDLE instead.
  @Test
  public void testRmgPDSIdleCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        // Submits TEST0000002 from FORM_IDLE. For che 721 the helper expects FORM_DISPATCH and
        // both TEST0000001 and TEST0000002 in the work.
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002" ,context);
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        // The cancel has to reach FORM_IDLE, the form this dispatch started from.
        assertCancelAfterPDSLift(context, "FORM_IDLE");
      }
    };
    template.initAndExecute();
  }

  // Twin lift from the job list followed by a drop into new yard slots, with the job list as the
  // expected reply to the drop.
  @Test
  public void testRMGPdsTwinJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        // The pick has to dispatch both halves before the lift. Otherwise the lift helper's check
        // of two jobs would fail.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        // Drops at MC10918.2 and MC11118.2 after checking that the containers still sit at
        // MC10517.1 and MC10317.1. The first flag, true, makes the drop slots the expected slots
        // afterwards. The second flag, false, makes FORM_JOB_LIST the expected reply.
        assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
      }
    };
    template.initAndExecute();
  }
  // Twin whose second container is given a reefer type while the first is not. The pair is still
  // dispatched and lifted together, and the NO_SLOT drop must take both moves to CARRY_COMPLETE.
  @Test
  public void testRMGTwinJobListDiffTypeWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);


        // DEFAULT slots 330A04.A and 331A04.A are used here. The NO_SLOT check at the end depends
        // on exactly these two slots.
        prepareTwoLoadMovesVesselLoad(context,
                "330A04.A",
                "331A04.A",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);



        // Gives the second container a reefer type so the twin pair differs in type
        final Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
        TestCase.assertNotNull(reeferContainer);

        final Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
        // Q_REEFER_TYPE gets the char 'A' on container 2 only. Container 1 is not touched, which
        // makes the two halves differ.
        updateValue.put(ContainerArgoBizMetafield.Q_REEFER_TYPE, 'A');
        DomainModelTestUtil.update(reeferContainer, updateValue, context);

        // The reefer change is written before the job list is requested, so the job list and the
        // dispatch see the mixed pair.
        joblistRMG(liftChe.getShortName(), context);

        // Mixed types must not stop the pick of TEST0000002 from dispatching both halves.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        // The NO_SLOT helper checks the fixed slots 330A04.A and 331A04.A, which are the slots
        // seeded above. Seeding other slots would fail that check even if the drop worked.
        assertDropContainerToNoSlotPosition(context);
      }
    };
    template.initAndExecute();
  }

  // Same job-list twin flow for a che in SELF_COMPLETE mode. The lift must already move both work
  // executions to CARRY_UNDERWAY, and the drop back at the lift slots must reply FORM_DISPATCH.
  @Test
  public void testRMGSelfCompleteModePdsJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // Must come after prepareChe, which writes REQUIRE_HANDLER into _cheOperatingMode; if set
        // earlier, this value would be overwritten. The field takes the enum ordinal widened to
        // long.
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.SELF_COMPLETE.ordinal());
        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // true switches the helper to its self-complete branch, which expects CARRY_UNDERWAY
        // instead of PLANNED on both halves.
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", true, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        // The drop slots equal the lift slots here, so the slot checks pass whether or not the
        // drop counts as valid. The deciding check is the last flag, which requires FORM_DISPATCH
        // as the reply.
        assertDropContainer(context, "MC10517.1", "MC10317.1", "MC10517.1", "MC10317.1", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, true);
      }
    };
    template.initAndExecute();
  }

  // Lifts straight after the job list is shown, without the explicit pick that
  // verifyBothcontainerAreDispatched makes in the other job-list tests. The lift must still be
  // accepted for TEST0000001 and TEST0000002, and the drop must complete.
  @Test
  public void testRMGPdsLiftFromJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        // No dispatch precedes this lift. The helper still requires FORM_DISPATCH_LIFTED, two jobs
        // and both executions at PLANNED.
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        // The same drop as the dispatched variant: new slots MC10918.2 and MC11118.2, and the job
        // list as the reply.
        assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
      }
    };
    template.initAndExecute();
  }

  // Twin lift followed by a drop onto truck 720 instead of into the yard.
  @Test
  public void testRMGPdsLiftPlanToProtectedBinWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // Truck 720 is prepared only after the lift che's dispatch. The outer prepareTrucks marks
        // it a truck, sets a two-TEU limit, logs it in and makes it available with TRAL 'Y'.
        prepareTrucks(context, "720");
        // Lift of both slots. The work executions stay PLANNED because the che is not
        // self-complete.
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        // The two drop-slot arguments are not used in the message. The helper sends NO_SLOT
        // positions with TKPS 1 and 3 on truck 720, then checks the containers against the lift
        // slots MC10517.1 and MC10317.1, because they now ride on the truck.
        assertDropContainerOnTruck(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1", "720");
      }
    };
    template.initAndExecute();
  }


  // Drop onto a truck whose trailer is a chassis. TEST0000003 is turned into a chassis; truck 720
  // logs in, becomes available, selects it as trailer and gets both work instructions dispatched.
  // The lift che then lifts the twin with FWD and AFT swapped and drops it onto 720 with TKPS 1
  // and 3.
  @Test
  public void testRMGPdsTwinDropWithTKPSOnTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Writes 0 into CONTAINER_GKEY of work instruction 3 before TEST0000003 is reused as a
        // chassis in the next step.
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        // Must run before the trailer selection further down, which names TEST0000003 through
        // TRAL.
        prepareChassis(CONTAINER_NATURAL_KEY_3.toString(), context);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);
        // Resolves to this template's own prepareTrucks, which hides the outer one. It only sets
        // kind and operating mode, so the next two steps still have to log the truck in and make
        // it available.
        prepareTrucks(context, "720");
        doLogin("720", context);
        // TEST0000003 is the chassis prepared above. The helper also dispatches work instructions
        // 1 and 2 to the truck and brings it to FORM_TRUCK_EMPTY_AT_ORIGIN.
        assertBecomeAvailableEnterTrailer("720", "TEST0000003", context);
        // The lift che's dispatch runs after the truck already holds the same two work
        // instructions.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // This template's no-argument lift check, which hides the seven-argument outer helper. It
        // expects the job order to flip, because the lift reports MC10317.1 as FWD.
        assertPdsLiftContainer(context);

        // Local no-argument drop onto 720. It hides the six-argument outer helper of the same
        // name.
        assertDropContainerOnTruck(context);
      }

      // Logs a che in through FORM_LOGIN with AVAL 'L', program CHE and pool UNASSIGNED. Only a
      // non-null reply is required; the form inside it is not checked.
      private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Makes a container a chassis in two separate updates, EQUIPMENT_TYPE '40CZ' and then
      // Q_EQUIPMENT_TYPE 'C'. It then requires isChassis() to be true, so the chassis setting is
      // confirmed before any truck refers to it.
      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        TestCase.assertTrue(container.isChassis());
      }

      // Template-local truck setup that only writes kind TRUCK and operating mode TRUCK, both as
      // ordinals in longs. Unlike the outer prepareTrucks it does no login, no availability
      // request and no _maximumTeu.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        }
      }

      // Takes a logged-in truck to work: it becomes available, chooses inTrailerID through TRAL,
      // and then gets work instructions 1 and 2 dispatched directly. The truck must show a trailer
      // after the selection and reach FORM_TRUCK_EMPTY_TO_ORIGIN at TO_ROW_TO_COLLECT_CNTR. An
      // action 'B' with PPOS UNASSIGNED must then answer FORM_TRUCK_EMPTY_AT_ORIGIN.
      private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";
        // The availability reply is only required to exist; the truck has no trailer yet at this
        // point.
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

        // The TRAL attribute carries the trailer id, and AVAL 'A' is repeated in this second
        // request.
        String trailerSelectionInputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";
        Document trailerSelectionOutputMessage = sendRequest(trailerSelectionInputMsg, inContext);
        TestCase.assertNotNull(trailerSelectionOutputMessage);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(truck);
        // The trailer must be attached on the EC state before the dispatch. The same flag is
        // checked again after the dispatch.
        TestCase.assertTrue(truck.getCheECState().isTrailerAttached());

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Dispatches the twin straight through DispatchRequestProcessor instead of a request
        // message; the third argument is null. Work instruction 1 is listed before work
        // instruction 2.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2), null);

        // The dispatch must push FORM_TRUCK_EMPTY_TO_ORIGIN to the truck.
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertTrue(che.getCheECState().isTrailerAttached());
        // After the dispatch the truck still has its trailer and is at TO_ROW_TO_COLLECT_CNTR.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='B' >" +
                "       <position PPOS='UNASSIGNED'/>" +
                "  </che>" +
                "</message>";

        // PPOS UNASSIGNED is accepted for the arrival; the reply must be
        // FORM_TRUCK_EMPTY_AT_ORIGIN.
        assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che2);
        // The job step is still TO_ROW_TO_COLLECT_CNTR after this arrival. The outer
        // assertDriveEmptyToRow, which sends real slot positions, expects AT_ROW_TO_COLLECT_CNTR
        // instead.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
      }

      // Checks the twin before and after a lift that swaps the halves. Before the lift, job 1 is
      // TEST0000001 at MC10517.1 with JPOS FWD and job 2 is TEST0000002 at MC10317.1 with JPOS
      // AFT. The lift reports MC10317.1 as FWD, so afterwards job 1 must be TEST0000002 FWD at
      // MC10317.1 and job 2 TEST0000001 AFT at MC10517.1.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='T'>" +
                "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
                "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
                "  </che>" +
                "</message>";

        // Each check below sends a fresh 2609 ping for 721 and tests one XPath on its reply. The
        // pre-lift state comes first.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']",
                inContext);
        // The lift is sent only here; every check above reads the state the dispatch left.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // Still two jobs after the lift, so the che carries both containers.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']",
                inContext);
        // From here the job order follows the JPOS in the lift: TEST0000002 now leads as FWD while
        // keeping its own slot MC10317.1.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@PPOS='MC10317.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@PPOS='MC10517.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']",
                inContext);

      }

      // Drops the lifted twin onto truck 720 with TKPS 1 for FWD and 3 for AFT. Both work
      // executions must reach CARRY_UNDERWAY and the truck must get FORM_TRUCK_LADEN_TO_DEST and
      // list both containers. The lift che must return to IDLE and the truck's job step must be
      // TO_SHIP_TO_DROP_CNTR.
      private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
        // After handing both containers to the truck, the lift che's reply must be FORM_JOB_LIST.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
        // CARRY_UNDERWAY is the stage every truck drop in this file expects. NO_SLOT drops with no
        // prepared truck expect CARRY_COMPLETE instead.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);


        // The truck is notified by broadcast; the check addresses 720 by its natural key.
        assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // Both containers must appear in the reply to the truck's own ping.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']",
                inContext);


        // The lift che has no work left and must be IDLE.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        // The truck now carries the twin and is at TO_SHIP_TO_DROP_CNTR.
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(truck);
        TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  // Same truck drop as the chassis test, minus the chassis. This template declares no
  // prepareTrucks, so the outer one runs and logs truck 720 in with availability and TRAL 'Y'. The
  // lift and drop checks are local copies of the chassis test's helpers.
  @Test
  public void testRMGPdsLiftPlanToProtectedBinWorkFlowCase1() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil
            .getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        prepareTwoLoadMovesVesselLoad(
            context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
            WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // Outer prepareTrucks, called after the dispatch. The truck is online before the lift.
        prepareTrucks(context, "720");
        assertPdsLiftContainer(context);
        assertDropContainerOnTruck(context);
      }

      // A copy of the chassis test's lift check. Helpers declared in one anonymous template cannot
      // be seen from another, so each template that needs this check declares its own.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='721' action='L' SPOS='T'>" +
            "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
            "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//work[@count='2']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@EQID='TEST0000001']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@JPOS='FWD']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@EQID='TEST0000002']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@JPOS='AFT']",
            inContext);
        // The swapping lift. Checks before it see the dispatch order; checks after it see the
        // swapped order.
        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_DISPATCH_LIFTED']",
            inContext);
        // Two jobs still, now with TEST0000002 first.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//work[@count='2']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@EQID='TEST0000002']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/position[@PPOS='MC10317.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@JPOS='FWD']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@EQID='TEST0000001']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/position[@PPOS='MC10517.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@JPOS='AFT']",
            inContext);
      }

      // Same drop-on-truck checks as in the chassis test, repeated here for the same visibility
      // reason.
      private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='721' action='D'>" +
            "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
            "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
            "  </che>" +
            "</message>";
        // The reply to the truck drop must be the lift che's job list.
        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_JOB_LIST']",
            inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil
            .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil
            .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);
        assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']",
            inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(truck);
        TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }


    // Lift with one entry per container, then a drop back onto the same two slots. The lift swaps
    // the halves. The drop names MC10517.1 as FWD and MC10317.1 as AFT and must be answered with
    // FORM_DISPATCH; the order switches back while both containers stay in their slots.
    @Test
    public void testRMGPdsLiftPlanToProtectedBinWorkFlowCase2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // HPC configuration, so the MC... slots resolve.
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);

                // Picks TEST0000002 from the job list; both halves must end up in the work.
                verifyBothcontainerAreDispatched(context,"TEST0000002");

                //Lift both containers up.
                assertPdsLiftContainer(context);

                //Drop container flow
                assertDropContainerBackDownInYard(context);
            }

            // Drops onto the lift slots. The reply must be FORM_DISPATCH, and the work must return
            // to TEST0000001 FWD at MC10517.1 and TEST0000002 AFT at MC10317.1. The Container
            // objects read before the drop must still report their old slots afterwards.
            private void assertDropContainerBackDownInYard(IEcn4Context inContext) throws Exception {
                //Verify JPos assignment on valid dataEvent
                //Verify that che has received purpose job for dropping containers, but not on same slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                        "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";


                //Assert that the locSlot is same before movement
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                // After the swapping lift TEST0000002 is the FWD half, so fwdContainer holds
                // container 2, still at MC10317.1.
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("MC10317.1", fwdContainer.getLocSlot());

                // The AFT half is now TEST0000001, still recorded at MC10517.1.
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("MC10517.1", aftContainer.getLocSlot());

                //Assert Dispatch form id
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                                "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                //Verify purpose assignment in PDS Twin container flow
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                        inContext);

                // Job 1 is back to TEST0000001 at MC10517.1, the order the drop message gave.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);

                //It is still same slot before movement ever happens, ideal behaviour.
                TestCase.assertEquals("MC10317.1", fwdContainer.getLocSlot());
                // The slots, read through the same objects, are unchanged, so this drop did not
                // move either container.
                TestCase.assertEquals("MC10517.1", aftContainer.getLocSlot());

            }

            // Lift sent with container entries: TEST0000002 from MC10317.1 as FWD and TEST0000001
            // from MC10517.1 as AFT, with SPOS '2'. Before it the dispatch order holds. After it,
            // job 1 is TEST0000002 FWD at MC10317.1 and job 2 is TEST0000001 AFT at MC10517.1.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                //DataEvent for movement of the container to other slot.

                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000002'>" +
                        "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
                        "    </container>" +
                        "    <container EQID='TEST0000001'>" +
                        "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";


                //To Verify On the Didsy DataEvent on PDS Flow
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//work[@count='2']",
                        inContext);

                // Dispatch order before the lift: TEST0000001 leads.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);

                // The lift must be answered with FORM_DISPATCH_LIFTED even though container
                // entries, not bare positions, carry the JPOS.
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='L' SPOS='2'>" +
                                "    <container EQID='TEST0000002'>" +
                                "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
                                "    </container>" +
                                "    <container EQID='TEST0000001'>" +
                                "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                //To Verify on getInstruction Message of PDS Flow.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//work[@count='2']",
                        inContext);

                // After the lift the FWD job is TEST0000002.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='MC10317.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='MC10517.1']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);
            }
        };

        template.initAndExecute();
    }


    // Lift and drop that each swap the pair, with local constants so the expected slots come from
    // one place. The lift names TEST0000002 with position MC10517.1 as FWD and TEST0000001 with
    // MC10317.1 as AFT. Afterwards job 1 is TEST0000002 but its position is still MC10317.1: the
    // job order follows JPOS while each job keeps its container's own slot. The drop reverses the
    // order again.
    @Test(enabled = true)
    public void testRMGPdsLiftPlanToProtectedBinWorkFlowCase3() {
        // The fwd and aft names describe the pair as seeded: TEST0000001 at MC10517.1 is the FWD
        // half and TEST0000002 at MC10317.1 the AFT half. The locals are final so the anonymous
        // template can read them.
        final String fwdContainerID = "TEST0000001";
        final String aftContainerID = "TEST0000002";
        final String fwdContainerPos = "MC10517.1";
        final String aftContainerPos = "MC10317.1";

        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                //Update ContainerIDs for both the containers.
                DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000001"), context);
                DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000002"), context);


                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);

                // Dispatch order: TEST0000001 first, then TEST0000002.
                verifyBothcontainerAreDispatched(context,"TEST0000002");

                //Lift both containers up.
                assertPdsLiftContainer(context);

                //Drop container flow
                assertDropContainerBackDownInYard(context);
            }

            // Starts from the swapped order, then drops with MC10517.1 as FWD and MC10317.1 as
            // AFT. The reply must be FORM_DISPATCH, and the order must return to TEST0000001
            // first, at MC10517.1.
            private void assertDropContainerBackDownInYard(IEcn4Context inContext) throws Exception {

                //Verify that che has received purpose job for dropping containers, but not on same slot.
                verifyFwdAftDispatched("TEST0000002","TEST0000001", inContext);


                //To Verify On the Didsy DataEvent on PDS Flow
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);

                // Before the drop, job 2 is TEST0000001 at its own slot, MC10517.1.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

                //Verify JPos assignment on valid dataEvent
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                        "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";


                //Assert Dispatch form id
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                                "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);


                // After the drop the first job is TEST0000001 again.
                verifyFwdAftDispatched("TEST0000001","TEST0000002", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);


            }

            // Checks the dispatch order with positions, sends the swapping lift, then requires the
            // reversed order while each job keeps its container's slot.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

                // Before the lift: TEST0000001 FWD, TEST0000002 AFT.
                verifyFwdAftDispatched("TEST0000001","TEST0000002", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);

                //DataEvent for movement of the container to other slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <container EQID='"+aftContainerID+"'>" +
                        "       <position PPOS='"+fwdContainerPos+"' JPOS='FWD'/>" +
                        "    </container>" +
                        "    <container EQID='"+fwdContainerID+"'>" +
                        "       <position PPOS='"+aftContainerPos+"' JPOS='AFT'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";


                // TEST0000002 carries the FWD JPOS although its position attribute names
                // MC10517.1, the slot of TEST0000001.
                assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='L' SPOS='2'>" +
                                "    <container EQID='"+aftContainerID+"'>" +
                                "       <position PPOS='"+fwdContainerPos+"' JPOS='FWD'/>" +
                                "    </container>" +
                                "    <container EQID='"+fwdContainerID+"'>" +
                                "       <position PPOS='"+aftContainerPos+"' JPOS='AFT'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // The order is reversed: TEST0000002 first, TEST0000001 second.
                verifyFwdAftDispatched("TEST0000002","TEST0000001", inContext);


                // Job 1's position is MC10317.1, the slot TEST0000002 holds, not the MC10517.1
                // given in the lift.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@PPOS='"+aftContainerPos+"']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@PPOS='"+fwdContainerPos+"']",
                        inContext);

            }
        };

        template.initAndExecute();
    }


	// Four containers in two twins: 1/2 at 331A04.A and 332A04.A, 3/4 at 334A02.A and 335A02.A.
	// With 1/2 dispatched and a truck waiting at the row, the che lifts 3/4. The lift is accepted
	// and 3/4 are dropped at 338A02.A and 337A02.A; the work then returns to 1/2, which go onto
	// truck 720.
	@Test
	public void testRMGPdsSwapCase1OnLiftJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//Preparing the session and CHE
				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				// First twin, toward 05082 and 05083.
				prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
				// Creates TEST0000004 at 331A02.A with its work instruction, using 9904 as
				// WORK_INSTRUCTION_KEY_HOLDER_4 does. The next call moves it to 335A02.A and pairs
				// it with TEST0000003.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "331A02.A");

				// Second twin: TEST0000003 at 334A02.A as FWD toward 05084 and TEST0000004 at
				// 335A02.A as AFT toward 05085.
				prepareTwoLoadMovesVesselLoad(context, "334A02.A", "335A02.A", "05084", "05085", CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4, WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);

				joblistRMG(liftChe.getShortName(), context);
				// The job list must count all four moves.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//joblist[@totalCnt='4']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000003']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000004']", context);

				prepareTrucks(context, "720");
				// Dispatches work instructions 1 and 2 to truck 720, which must reach
				// FORM_TRUCK_EMPTY_TO_ORIGIN.
				assertReceiveJobOnTruck(context);
				// Outer helper, since this template declares none of that name. The truck reports
				// 331A04.A and 332A04.A and must be AT_ROW_TO_COLLECT_CNTR.
				assertDriveEmptyToRow(context, "331A04.A", "332A04.A");
				//Even if only one load is dispatched, but both containers are in reserved state.
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				// Local lift: the che takes the second twin while the first is dispatched.
				assertPdsLiftContainer(context);
				// Local six-argument drop, which hides the outer eight-argument one in this whole
				// template. The expected lift slots are the second twin's seed slots.
				assertDropContainer(context, "338A02.A", "337A02.A", "334A02.A", "335A02.A", CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4);

				//Even if only one load is dispatched, but both containers are in reserved state.
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				// Empty TKPS strings are blank to StringUtils.isNotBlank, so no TKPS attribute is
				// written; each position carries only PPOS NO_SLOT, CHID 720 and its JPOS.
				placeContainerOnTruck("", "", context);
			}

			// Before the lift the work holds TEST0000001 and TEST0000002. After the lift from
			// 334A02.A and 335A02.A it must hold TEST0000003 and TEST0000004 at those positions,
			// and the display must contain 'Lifted'.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
				// validate CHE submits lift of 2 containers
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='334A02.A' JPOS='FWD' />" +
						"    <position PPOS='335A02.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				// Accepted as a lift even though the positions belong to the twin that was not
				// dispatched.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// Still two jobs, now for the second twin.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000004']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='334A02.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='335A02.A']", inContext);

				// The display text is matched with contains(), so any message holding 'Lifted'
				// passes.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'Lifted')]", inContext);


			}

			// Checks both containers at their lift slots, drops them, and requires FORM_JOB_LIST
			// and the new slots. Afterwards 721's work must again list TEST0000001 and TEST0000002
			// at 331A04.A and 332A04.A, and 721 must be IDLE.
			private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull String inAftContainerDropPos, @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId) throws Exception {
				String inputMsg  = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='"+inFwdContainerDropPos+"' JPOS='FWD' />" +
						"    <position PPOS='"+inAftContainerDropPos+"' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				// Parameter named inFistContainerId holds the FWD container's key.
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
				TestCase.assertNotNull(fwdContainer);
				TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());

				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
				TestCase.assertNotNull(aftContainer);
				TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());

				// After drop type 2635 joblist is called instead of displayMsg
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The objects fetched before the drop must now report the drop slots.
				TestCase.assertEquals(inFwdContainerDropPos, fwdContainer.getLocSlot());
				TestCase.assertEquals(inAftContainerDropPos, aftContainer.getLocSlot());

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
				// The first twin's positions are back in the work once the swapped twin is down.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='332A04.A']", inContext);
				// With the second twin down, the che has no running job step.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};

		template.initAndExecute();
	}

  // Twin 1/2 is dispatched, but the che lifts the single vessel-load container TEST0000003 at
  // MC11018.2 with JPOS CTR. Only TEST0000003 may then be in the work. After it is dropped at
  // MC10014.1, the twin is back in 721's work, is dispatched again and is placed on truck 720.
  @Test
  public void testRMGPdsSwapCase2OnLiftJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        // Single vessel load for TEST0000003 at MC11018.2 toward 05084 on work instruction 3, with
        // no partner.
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC11018.2", CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);
        prepareTrucks(context, "720");
        // The truck gets the twin before 721 even opens its job list.
        assertReceiveJobOnTruck(context);
        // Resolves to this template's own copy, which has the same expectations as the outer
        // helper: AT_ROW_TO_COLLECT_CNTR after reporting MC10517.1 and MC10317.1.
        assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
        joblistRMG(liftChe.getShortName(), context);
        // Three moves: the twin and the single.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//joblist[@totalCnt='3']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", context);
        // Dispatches both halves of the twin; TEST0000003 is left out.
        verifyBothcontainerAreDispatched(context, "TEST0000002"); // dispatch both the lifts
        // Local single lift of TEST0000003, which hides the outer seven-argument helper.
        assertPdsLiftContainer(context);
        // Local drop of TEST0000003 to MC10014.1.
        assertDropContainer(context);
        // After the drop the twin is in the work again.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", context);
        // Second dispatch of the pair, from the job list shown after the drop.
        verifyBothcontainerAreDispatched(context, "TEST0000002");// dispatch paired lifts
        // Blank TKPS values, so both containers go onto 720 without TKPS attributes.
        placeContainerOnTruck("", "", context);
      }


      // Local copy of the drive-empty check. Declaring it hides the outer method inside this
      // template; its expectations are the same.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull final String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Single CTR lift of TEST0000003 while the twin is dispatched. The work must shrink to one
      // job with a 'Lifted' display.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC11018.2' JPOS='CTR' />" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // One job left: the lifted single replaced the dispatched twin.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }


      // Drops TEST0000003 at MC10014.1 after checking that it was at MC11018.2. The reply must be
      // FORM_JOB_LIST and 721 must be IDLE.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='MC10014.1' JPOS='FWD' />" +
                "  </che></message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("MC11018.2", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // The same Container object must now report the drop slot.
        TestCase.assertEquals("MC10014.1", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

    };
    template.initAndExecute();
  }

  // Twin 1/2 plus a single TEST0000003 at MC01018.2. Picking TEST0000003 dispatches it alone, yet
  // the che lifts the twin at MC10517.1 and MC10317.1. The lift must be accepted with TEST0000001
  // and TEST0000002 in the work, and the drop at MC10918.2 and MC11118.2 must complete.
  @Test
  public void testRMGPdsSwapCase3OnLiftJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        // Single vessel load at MC01018.2 on work instruction 3.
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC01018.2", CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);
        joblistRMG(liftChe.getShortName(), context);
        // One job only: the single is dispatched without a partner.
        verifyOnlyOnecontainerIsDispatched(context, "TEST0000003"); // dispatch lifts without pairing
        // Lifting the undispatched twin replaces the dispatched single in the work.
        assertPdsLiftContainer(context);
        // Drop slots MC10918.2 and MC11118.2; the expected lift slots are the twin's seed slots.
        assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2);
      }

      // The reply must be FORM_DISPATCH_LIFTED, with two jobs holding both twin containers at
      // their slots and a 'Lifted' display.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10517.1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10317.1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }


      // Same checks as the outer drop with a valid drop and FORM_JOB_LIST, plus 721 ending IDLE.
      private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull final String inAftContainerDropPos, @NotNull String inFwdContainerLiftPos,
                                       @NotNull String inAftContainerLiftPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />" +
                "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />" +
                "  </che></message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());
        // The reply must be the job list; the slot checks that follow reuse the objects read
        // above.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals(inFwdContainerDropPos, fwdContainer.getLocSlot());
        TestCase.assertEquals(inAftContainerDropPos, aftContainer.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

	// The twin is dispatched, but only TEST0000002 at MC10317.1 is lifted, with JPOS CTR, and
	// placed on truck 720 as AFT. The truck goes back to FORM_TRUCK_EMPTY_TO_ORIGIN with
	// TEST0000001 still in its work. TEST0000001 then appears in 721's job list, is dispatched
	// singly and placed as FWD, after which the truck is laden.
	@Test
	public void testRMGPdsSwapCase4OnLiftJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
			
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082",
						"05083", CONTAINER_NATURAL_KEY_1, 
						CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, 
						WORK_INSTRUCTION_KEY_HOLDER_2);
				prepareTrucks(context, "720");
				// Truck first, then 721's job list: the truck already holds both work instructions
				// when 721 dispatches.
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context,	"MC10517.1", "MC10317.1");
				joblistRMG(liftChe.getShortName(), context);
				// Both halves are dispatched to 721 even though only one will be lifted.
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				assertPdsLiftContainer(context);
				// Handing over only TEST0000002 must leave the truck waiting for the other half.
				placeContainer2OnTruck(context);
				// TEST0000001 must now be listed in 721's job list.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/></message>", "/message/che/joblist/job/container[@EQID='TEST0000001']", context);
				// The second dispatch covers TEST0000001 alone, with work count 1.
				verifySinglecontainerIsDispatched(context, "TEST0000001");
				// Local single-argument version. Declaring placeContainerOnTruck in the template
				// hides both outer overloads here.
				placeContainerOnTruck(context);
				
			}
			
			// Places TEST0000002 on truck 720 as AFT with action 'C' from FORM_DISPATCH_LIFTED.
			// The reply must be FORM_JOB_LIST; the truck must get FORM_TRUCK_EMPTY_TO_ORIGIN,
			// still have TEST0000001 in its work and be at TO_ROW_TO_COLLECT_CNTR.
			private void placeContainer2OnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH_LIFTED'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000002'>" +
				                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='AFT'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_JOB_LIST']", inContext);
				// The half-loaded truck is sent back to the empty-to-origin form, not the laden
				// one.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			
			// Places TEST0000001 as FWD with action 'C' from FORM_DISPATCH; the truck must now be
			// laden at TO_SHIP_TO_DROP_CNTR. The laden broadcast is checked twice, once through
			// CHE_720_NK and once through the che's own natural key.
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000001'>" +
				                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='FWD'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				
			}
			
			// Local drive-empty check with the same expectations as the outer method.
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos,
	                                           @NotNull String inSecondContainerpos) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				                "  <che CHID='720' action='B'>" +
				                "    <position PPOS='" + inFirstContainerPos + "'/>" +
				                "    <position PPOS='" + inSecondContainerpos + "'/>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Lifts only MC10317.1 with JPOS CTR. One job must remain, holding TEST0000002.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				         "  <che CHID='721' action='L' SPOS='2'>" +
				         "    <position PPOS='MC10317.1' JPOS='CTR' />" +
				         "  </che>" +
				         "</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
		
			}
			
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				         "  <che CHID='721' action='D'>" +
				         "    <position PPOS='MC10014.1' JPOS='CTR' />" +
				         "  </che>" +
				         "</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("MC10317.1", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);
				TestCase.assertEquals("MC10014.1", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			
			}
		};
		template.initAndExecute();
	}

	// The lift che is not twin-capable (second argument false). The job list dispatches
	// TEST0000001 alone; it is lifted as CTR and placed on truck 720. TEST0000002 is then
	// dispatched singly and placed on truck 723. The first attempt must answer 'Unable to complete
	// job: ', and the identical retry must succeed with 723 laden.
	@Test
	public void testRMGPdsSplitTwinJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// false clears TWIN_LIFT_CAPABLE, which changes how the job-list pick dispatches.
				prepareChe(context, false, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				// GATE_TRUCK_LICENSE '1111' is written to work instruction 1 before the twin is
				// prepared. The next lookup and update go through the same holder.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil
						.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), context);
				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil
						.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), context);
				
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082",
						"05083", CONTAINER_NATURAL_KEY_1, 
						CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, 
						WORK_INSTRUCTION_KEY_HOLDER_2);
				prepareTrucks(context, "720");
				// A second truck. 723 serves as a lift che in other tests of this file but is a
				// truck here.
				prepareTrucks(context, "723");
				joblistRMG(liftChe.getShortName(), context);
				// Non-twin che: picking TEST0000001 must dispatch only that container.
				verifySinglecontainerIsDispatched(context, "TEST0000001");
				assertPdsLiftContainer(context);
				// Local placement of TEST0000001 onto 720.
				placeContainer2OnTruck(context);
				// TEST0000002 must remain in 721's job list after the first placement.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/></message>", "/message/che/joblist/job/container[@EQID='TEST0000002']", context);
				verifySinglecontainerIsDispatched(context, "TEST0000002");
				// Local placement of TEST0000002 onto 723, including the failed first attempt.
				placeContainerOnTruck(context);
				
			}
			
			
			// Places TEST0000001 on truck 720 as AFT. Even with one container the truck goes to
			// FORM_TRUCK_LADEN_TO_DEST and TO_SHIP_TO_DROP_CNTR.
			private void placeContainer2OnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH_LIFTED'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000001'>" +
				                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='AFT'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK,
						StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			
			// Places TEST0000002 on truck 723 as FWD. The first send must show 'Unable to complete
			// job: '. The same message is then expected to succeed, and 723 must be laden with
			// TEST0000002.
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000002'>" +
				                "       <position PPOS='NO_SLOT' CHID='723'  JPOS='FWD'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'Unable to complete job: ')]", inContext);
                // The retry is a fresh string with identical content; the test expects it to
                // succeed where the first send failed.
                String secMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000002'>" +
				                "       <position PPOS='NO_SLOT' CHID='723'  JPOS='FWD'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(secMsg,
                        "/message[@formId = 'FORM_JOB_LIST']", inContext);
				// The broadcast check addresses 723 through CHE_723_NK.
				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='723'/></message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			
			
			// Single CTR lift at MC10517.1 for the non-twin che. The work must hold only
			// TEST0000001.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				         "  <che CHID='721' action='L' SPOS='2'>" +
				         "    <position PPOS='MC10517.1' JPOS='CTR' />" +
				         "  </che>" +
				         "</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
		
			}

		};
		template.initAndExecute();
	}

  // The twin is dispatched, then only TEST0000002 at MC10317.1 is lifted, with JPOS FWD. The work
  // must drop to one job holding TEST0000002 and show 'Lifted'.
  @Test
  public void testRMGPdsSwapCase4WitSingleContainerLift() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        //Get the context
        final IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);


        joblistRMG(liftChe.getShortName(), context);
        // Both halves are dispatched, so the lift below names one position for a two-job dispatch.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context);
      }

      private void placeContainerOnTruck(@NotNull final IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='FWD'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {

        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // The slot lifted, MC10317.1, holds TEST0000002, the AFT half, although the lift calls it
      // FWD. The reply must still be FORM_DISPATCH_LIFTED.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC10317.1' JPOS='FWD' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //move has been finished from the job list. So , we should get job list with 1 job
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='MC10014.1' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("MC10317.1", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals("MC10014.1", container.getLocSlot());
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  // Like swap case 2: the twin is dispatched, and the single TEST0000003 is lifted and dropped at
  // MC10014.1. The truck reports 331A04.A and 332A04.A on arrival, and this template's drive-empty
  // check expects TO_ROW_TO_COLLECT_CNTR. After the drop the job list must show the twin at
  // MC10517.1 and MC10317.1; the twin is dispatched again and placed on truck 720.
  @Test
  public void testRMGPdsSwapCase5OnLiftJobListWorkFlow() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        //Get the context
        final IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);


        // The single TEST0000003 sits at MC11018.2 toward 05084.
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC11018.2", CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);

        prepareTrucks(context, "720");

        //Request to receive  job
        assertReceiveJobOnTruck(context);

        //Now say drive empty to row
        assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

        //request lift job list.
        joblistRMG(liftChe.getShortName(), context);

        // The twin is dispatched before the single is lifted.
        verifyBothcontainerAreDispatched(context, "TEST0000002");

        assertPdsLiftContainer(context);

        assertDropContainer(context);

        // The job list shown after the drop must hold the twin containers and both of their slots.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='TEST0000001']", context);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='TEST0000002']", context);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/position[@PPOS='MC10517.1']", context);


        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/position[@PPOS='MC10317.1']", context);


        // Re-dispatch from that job list; both halves must be PLANNED and in order.
        verifyBothcontainerAreDispatched(context, "TEST0000002");

        // Blank TKPS strings, so no TKPS attributes are written.
        placeContainerOnTruck("", "", context);

      }

      // Differs from the outer helper: after the arrival the truck must still be at
      // TO_ROW_TO_COLLECT_CNTR, not AT_ROW_TO_COLLECT_CNTR.
      private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {

        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Single CTR lift of TEST0000003 at MC11018.2; the work must hold only that container.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC11018.2' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //move has been finished from the job list. So , we should get job list with 1 job
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }

      // Drops TEST0000003 from MC11018.2 to MC10014.1; 721 ends IDLE.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='MC10014.1' JPOS='FWD' />" +
                "  </che>" +
                "</message>";

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("MC11018.2", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals("MC10014.1", container.getLocSlot());
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

    // The second twin is lifted twice. With 1/2 dispatched, 3/4 are lifted at 334A02.A and
    // 335A02.A and dropped at 338A02.A and 337A02.A, and 1/2 are dispatched again by action 'A'.
    // Then 3/4 are reset to PLANNED and re-seeded at their new slots, lifted from 338A02.A and
    // 337A02.A, and dropped at 331A02.A and 330A02.A.
    @Test
    public void testRMGPdsSwapOnLiftTwiceJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A", "05082", "05083",
                        CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);


                // Creates TEST0000004 with 9904, the key number of WORK_INSTRUCTION_KEY_HOLDER_4,
                // before it is paired.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "331A02.A");
                prepareTwoLoadMovesVesselLoad(context, "334A02.A", "335A02.A", "05084", "05085",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4, WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);
                joblistRMG(liftChe.getShortName(), context);
                // Dispatches 1/2; the che then lifts 3/4 instead.
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // message type=2635 : pds lift
                assertPdsLiftContainer(context, "334A02.A", "335A02.A");

                assertDropContainer(context, "338A02.A", "337A02.A", "334A02.A", "335A02.A",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4);
                // Dispatches 1/2 again after the drop; both must stay PLANNED.
                assertDispatchJob(context, "TEST0000002");

                assertLiftSameContainer(context);

                assertDropSameContainer(context);
            }

            /*****************************
             * message type=2635 : drop, drops the containers lifted at 338A02.A 337A02.A to 331A02.A 330A02.A
             */
            private void assertDropSameContainer(IEcn4Context inContext) throws Exception {
                // The previous drop slots become the expected lift slots; the new drop slots are
                // 331A02.A and 330A02.A.
                assertDropContainer(inContext, "331A02.A", "330A02.A", "338A02.A", "337A02.A",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4);

            }

            /*****************************
             * message type=2635 : lift
             * Lift from the same position as dropped  ie.338A02.A 337A02.A
             */
            private void assertLiftSameContainer(IEcn4Context inContext) throws Exception {
                // Resets move stages and seeding so the same twin can be lifted again. MOVE_STAGE
                // on each work execution gets PLANNED's getXpsOrdinal() as a Long, then
                // prepareTwoLoadMovesVesselLoad places 3/4 at 338A02.A and 337A02.A with their
                // original destinations. The lift from there must be accepted with both containers
                // and both positions in the work.
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(fwdWorkExecution);
                DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(aftWorkExecution);
                DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);
                // Re-seeding also marks both halves twin-intended again and rewrites the
                // vessel-load fields.
                prepareTwoLoadMovesVesselLoad(inContext, "338A02.A", "337A02.A", "05084", "05085",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4, WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='338A02.A' JPOS='FWD' />" +
                        "    <position PPOS='337A02.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // The second lift must be accepted like the first one.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='338A02.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='337A02.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
            }

            /************************************
             * message type=2630 : dispatch job
             */
            private void assertDispatchJob(IEcn4Context inContext, String inSelContainer) throws Exception {
                // Action 'A' on the given container from FORM_JOB_LIST. The reply must be
                // FORM_DISPATCH with 'No Error', both halves must be PLANNED, and TEST0000001 and
                // TEST0000002 must be in the work.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
                // Java assert: it is checked only when the JVM runs with assertions enabled,
                // unlike the TestCase checks around it.
                assert WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
                assert WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
            }

            /************************************
             * message type=2635 : pds lift
             */
            private void assertPdsLiftContainer(IEcn4Context inContext, @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos) throws Exception {

                // Lift of the given twin slots, FWD then AFT. The checks use TEST0000003,
                // TEST0000004 and the two slots.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inFwdContainerLiftPos + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inAftContainerLiftPos + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Lifted')]", inContext);
            }

            // Six-argument drop: slots before, FORM_JOB_LIST as reply, slots after, and 721 IDLE.
            private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull String inAftContainerDropPos,
                                             @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos,
                                             @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId
            ) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                TestCase.assertEquals(inFwdContainerDropPos, fwdContainer.getLocSlot());
                TestCase.assertEquals(inAftContainerDropPos, aftContainer.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }


  // Two lift ches. 721 gets twin 1/2 at MC10517.1 and MC10317.1, and 723 gets twin 3/4 at
  // MC10918.2 and MC10718.2; each is dispatched from FORM_IDLE. 721 then lifts 723's slots. The
  // lift is accepted for 721 with 3/4 in its work, and 723's ping comes back as FORM_DISPATCH
  // listing 1/2, so the pairs have been exchanged between the ches.
  @Test
  public void testRMGPdsSwapOn2RMGsCase1WorkFlow () {
    // Twin and single lift jobs are prepared.
    // Then 2 RMGs operate lifts with all twin container.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //################################################################
        // Prepare 721 Lift 1 twin-twin pairs
        //################################################################
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Create Container for TestCase

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1", "MC10317.1","05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        //################################################################
        // Prepare 723 Lift others twin-twin pairs
        //################################################################

        prepareChe(context, true, CheKind.RTG, "723");
        // Second twin-capable lift che, prepared the same way as 721.
        Che liftChe723 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, context);
        TestCase.assertNotNull(liftChe723);


        // Create Container for TestCase
        WorkFlowTestUtil.createContainerAndWorkInstruction(context,9904L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10918.2");
        // TEST0000004 was just created at MC10918.2; this call moves TEST0000003 to MC10918.2 and
        // TEST0000004 to MC10718.2 and pairs them.
        prepareTwoLoadMovesVesselLoad(context,
                "MC10918.2", "MC10718.2","05084", "05085",
                CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4,
                WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);


        // ##################
        //  Conditional submiting
        //#####################

        // ###################
        // Lift: 721
        // ###################

        //  Lift 721
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002", context);


        // ###################
        // Lift: 723
        // ###################

        //  Lift 723
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe723.getShortName(), "TEST0000003", context);


        // ##################
        //  Lift Check
        //#####################
        //  Container 1:   MC10317.1
        //  Container 2:   MC10517.1
        //  Container 3:   MC10718.2
        //  Container 4:   MC10918.2

        // Lift Check

        assertLiftOtherContainer(context);
      }

      // Each che's ping must first list its own pair. Then the lift of MC10918.2 FWD and MC10718.2
      // AFT is sent for 721. Afterwards 721 must hold TEST0000003 and TEST0000004 at those
      // positions, and 723 must be in FORM_DISPATCH with TEST0000001 and TEST0000002.
      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        // Lift Other Container from other Che
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000004']", inContext);

        // Lift 721

        String inputMsg = "<message type='2635' MSID='8'>  <che CHID='721' action='L' SPOS='2'>    <position PPOS='MC10918.2' JPOS='FWD' />    <position PPOS='MC10718.2' JPOS='AFT' />  </che></message>";
        // The lift is sent inline for 721 at 723's slots and must be accepted.
        assertMessageRequestResponseXPath("<message type='2635' MSID='8'>  <che CHID='721' action='L' SPOS='2'>    <position PPOS='MC10918.2' JPOS='FWD' />    <position PPOS='MC10718.2' JPOS='AFT' />  </che></message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // 2 LoadMove jobs  - ok
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='2']", inContext);
        // 721's work now carries 723's former pair.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000004']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10918.2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10718.2']", inContext);

        // 723
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
        // 723's ping, which answers in FORM_DISPATCH as checked just above, now carries the
        // containers 721 held before its lift.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000002']", inContext);


      }



    };
    template.initAndExecute();
  }

  // Testcase position of empty contaienr is different therefore only one work instruction have to be liftet
  @Test
  public void testRMGPdsSwapOn2RMGsCase3WorkFlow () {
    // 721 has twin 1/2, and 723 has the single TEST0000003 at MC01018.2. 723 lifts 721's twin
    // slots. 723 must end with TEST0000001 and TEST0000002 in its work, and 721 in FORM_DISPATCH
    // with TEST0000003.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //################################################################
        // Prepare 721 Lift 1 twin-twin pairs
        //################################################################
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Create Container for TestCase


        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1", "MC10317.1","05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        //################################################################
        // Prepare 723 Lift others twin-twin pairs
        //################################################################

        prepareChe(context, true, CheKind.RTG, "723");
        // Second lift che for the single move.
        Che liftChe723 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, context);
        TestCase.assertNotNull(liftChe723);


        // Create Container for TestCase
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC01018.2",
                CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);

        // ##################
        //  Conditional submiting
        //#####################

        // ###################
        // Lift: 721
        // ###################

        //  Lift 721  -> Check twin case
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002", context);


        // ###################
        // Lift: 723   ->  Check single case
        // ###################

        //  Lift 723
        submitionFromIdeaFormAndDispatchedOnlyOneContainers(liftChe723.getShortName(), "TEST0000003", context);

        // ##################
        //  Lift Check
        //#####################
        //  Container 1:   MC10317.1
        //  Container 2:   MC10517.1
        //  Container 3:   MC01018.2    single lift

        // Lift Check
        assertLiftOtherContainer(context);

      }

      // 723 lifts MC10517.1 as FWD and MC10317.1 as AFT, the slots of 721's twin, and must get two
      // jobs.
      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        // Lift Other Container from other Che
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000003']", inContext);

        // Lift 723

        String inputMsg = "<message type='2635' MSID='8'>  <che CHID='723' action='L' SPOS='2'>    <position PPOS='MC10517.1' JPOS='FWD' />    <position PPOS='MC10317.1' JPOS='AFT' />  </che></message>";
        assertMessageRequestResponseXPath("<message type='2635' MSID='8'>  <che CHID='723' action='L' SPOS='2'>    <position PPOS='MC10517.1' JPOS='FWD' />    <position PPOS='MC10317.1' JPOS='AFT' />  </che></message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // 2 LoadMove jobs  - ok
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//position[@PPOS='MC10517.1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//position[@PPOS='MC10317.1']", inContext);

        // 721
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
        // The single has moved over to 721.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);

      }



    };
    template.initAndExecute();
  }


	// Twin 3/4 at 333A04.A and 334A04.A is set up with container gkey and pkey 0, next to twin 1/2
	// at 330A04.A and 331A04.A. After 1/2 is dispatched, lifting 3/4 gives FORM_REHANDLE with 3/4
	// in the work. Dropping them back at the same slots gives FORM_DISPATCH with 1/2 in the work
	// and 721 at LADEN_TO_ROW. The event listener must then hold exactly six events in a fixed
	// order.
	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow() {

		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// No local method of this name exists, so the qualified this only makes explicit
				// which helper is called.
				RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

				// Local prepareData(IEcn4Context), which hides the outer prepareData(IEcn4Context,
				// Che) inside this template.
				prepareData(context);

				// Listener for EC events, created with null as its first argument. It records only
				// between attach and detach.
				final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);

				// Attached before prepareChe, so 721's login and become-available are recorded as
				// the first two events, LGON and AVAL. Attaching later would shift the order and
				// the count of six.
				listener.attach();

				prepareChe(context, true, CheKind.RTG, "721");

				final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				// The job list produces no event in the expected list; the next event comes from
				// the dispatch.
				joblistRMG(liftChe.getShortName(), context);

				//10.2635 FORM_DISPATCH message
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				//11.2635 FORM_REHANDLE message
				assertLiftOtherContainer(context);

				//12.2635 FORM_DISPATCH message
				assertDropContainer(context);

				// Polls through Ecn4Util.waitForEvent, with arguments 100 and 1000, until the
				// listener's list has exactly six entries. The boolean it returns is asserted as
				// 'EcEventsSize'. Equality is required, not at least six.
				final boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						ArrayList<EcEvent> events = listener.getEcEvents();
						return events.size() == 6;
					}
				}, 100L, 1000L);
				TestCase.assertTrue("EcEventsSize", eventsSet);

				// Detached before reading, so the list examined below cannot grow during the
				// checks.
				listener.detach();

				final ArrayList<EcEvent> events = listener.getEcEvents();

				// The expected order follows the request order: LGON, AVAL, DSPT, then MNRH twice,
				// then DROP.
				final EcEvent event1 = events.get(0);
				TestCase.assertEquals("LGON", event1.getTypeDescription());

				final EcEvent event2 = events.get(1);
				TestCase.assertEquals("AVAL", event2.getTypeDescription());

				final EcEvent event3 = events.get(2);
				TestCase.assertEquals("DSPT", event3.getTypeDescription());

				final EcEvent event4 = events.get(3);
				// MNRH is expected at both the fourth and the fifth index.
				TestCase.assertEquals("MNRH", event4.getTypeDescription());

				final EcEvent event5 = events.get(4);
				TestCase.assertEquals("MNRH", event5.getTypeDescription());

				final EcEvent event6 = events.get(5);
				TestCase.assertEquals("DROP", event6.getTypeDescription());


			}

			// Creates TEST0000004 at 334A04.A with its work instruction and moves TEST0000003 to
			// 333A04.A. It turns work instructions 3 and 4 into a twin: TWIN_WITH 'N' on 3 and 'P'
			// on 4, twin-intended carry and put on both, container gkey and pkey 0. It then
			// requires the FWD and AFT flags and consecutive sequences, and gives both the 'D'
			// prioritization value.
			private void prepareData(final IEcn4Context inContext) {

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,9904L,4L,1L,
						CONTAINER_NATURAL_KEY_4,"334A04.A");

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3,"333A04.A", inContext);
				// Both containers must have a plan before the twin fields are written.
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4,"334A04.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

				// Setting twin properties on WI.
				final Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
				// ENTITY_NAME is set to 'WorkInstruction' in the same update as the twin fields.
				mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true);
				mapFwdWI.put(WorkInstructionBizMetafield.CONTAINER_GKEY,0L);
				mapFwdWI.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0L);

				// update returns the updated WorkInstruction, which the checks below use directly.
				WorkInstruction fwdWorkInstruction = DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3,
						mapFwdWI, inContext);


				final Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
				mapAftWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
				mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
				mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
				mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true);
				mapAftWI.put(WorkInstructionBizMetafield.CONTAINER_GKEY,0L);
				mapAftWI.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0L);

				// Same field set as the FWD map, differing only in TWIN_WITH.
				WorkInstruction aftWorkInstruction = DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_4,
						mapAftWI, inContext);

				// The twin fields written above must show through isTwinCarryFwd and
				// isTwinCarryAft.
				Assert.assertTrue(fwdWorkInstruction.isTwinCarryFwd());
				Assert.assertTrue(fwdWorkInstruction.getTwinIntendedCarry());
				Assert.assertTrue(aftWorkInstruction.isTwinCarryAft());
				Assert.assertTrue(aftWorkInstruction.getTwinIntendedCarry());
				// FWD must come directly before AFT in sequence: if AFT has sequence 8, FWD must
				// have 7, and any other gap fails.
				Assert.assertTrue("FWD must have a sequence value that is one less than AFT",
						fwdWorkInstruction.getSequence() == (aftWorkInstruction.getSequence()) - 1);


				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D',inContext);

			}

			// Lifts 333A04.A as FWD and 334A04.A as AFT. The reply must be FORM_REHANDLE, and the
			// work must hold TEST0000003 and TEST0000004 at those positions.
			private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				//1.2635 FORM_REHANDLE
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

				//2.2609 WORK_GET
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000004']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='333A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='334A04.A']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);

			}

			// Puts 3/4 back on the slots they came from. The reply must be FORM_DISPATCH, the work
			// must again hold TEST0000001 and TEST0000002, the slots must stay 333A04.A and
			// 334A04.A, and 721 must be LADEN_TO_ROW.
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				//1.2635
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(fwdContainer);
				TestCase.assertEquals("333A04.A", fwdContainer.getLocSlot());

				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
				TestCase.assertNotNull(aftContainer);
				TestCase.assertEquals("334A04.A", aftContainer.getLocSlot());


				// The drop is sent inline with the same body as inputMsg.
				assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>", "/message[@formId='FORM_DISPATCH']", inContext);

				//2.2609
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				TestCase.assertEquals("333A04.A", fwdContainer.getLocSlot());
				TestCase.assertEquals("334A04.A", aftContainer.getLocSlot());
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				// LADEN_TO_ROW, not IDLE, while the dispatched twin 1/2 is back in 721's work.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

		};
		template.initAndExecute();
	}

	/**
	 * Work flow 1
	 *      1. Prepare two vessel load moves for TEST0000001 and TEST0000002 and move TEST0000003 to 329A04.A.
	 *      2. Assert the container plan of TEST0000003.
	 *      3. Prepare lift 721 and its joblist; verify all three containers are listed.
	 *      4. Verify the containers are dispatched to the lift.
	 *      5. Lift from 330A04.A (FWD) and 329A04.A (AFT), complete the rehandle and assert the new positions.
	 *      6. Dispatch truck 720, drive it empty to the row and place the container on it.
	 */
	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow1() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Prepare two vessel load moves for TEST0000001 (05082)
				// and TEST0000002 (05083) at 330A04.A and 331A04.A.
				prepareTwoLoadMovesVesselLoad(context, "330A04.A", //
						"331A04.A", "05082", "05083", //
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, //
						WORK_INSTRUCTION_KEY_HOLDER_1, //
						WORK_INSTRUCTION_KEY_HOLDER_2);
				// Move container TEST0000003 to the 329A04.A slot.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "329A04.A",
						context);
				// TEST0000003 must have a plan after the move, like the twin containers.
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
				// Prepare lift 721
				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				// The job list is opened after TEST0000003 is placed, so it can include that
				// container.
				joblistRMG(liftChe.getShortName(), context);
				// Assert the JOB LIST
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist[@totalCnt='3']", context);

				// Three jobs are listed: the twin and TEST0000003.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000001']",
						context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000002']",
						context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000003']",
						context);

				//To verify both containers are dispatched
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				//To verify which container user liftup from where
				assertLiftOneIntendedOtherNotIntendedContainers(context);

				//To verify the User scan cntr
				assertCompleteRehandle(context);

				// Setup Dispatch for Rehandle
				prepareTrucks(context, "720");

				//At this point, above preparation is done and the user is ready to do
				//operation of receiving rehandled cntr on trk and dropping it off at the yard

				//Receive job on trk,
				assertReceiveJobOnTruck(context);

				//Drive trk empty to 332A04.A / 331A04.A
				assertDriveEmptyToRow(context, "332A04.A", "331A04.A");

				//At this point user manually places container on the trk
				placeContainerOnTruck(context);
			}

			// Puts TEST0000001 at 332A02.A and TEST0000003 at 333A02.A with action 'C' from
			// FORM_REHANDLE. The reply must be FORM_DISPATCH with job 1 TEST0000001 and job 2
			// TEST0000002, the display exactly 'No Error', and both containers at the new slots.
			private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
				// Scanning cntr
				String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" + "      <position PPOS='332A02.A'/>" + "    </container> " +
						"    <container EQID='TEST0000003'>" + "      <position PPOS='333A02.A'/>" + "    </container> " +
						"  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				//Recheck job list 721 joblist
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[2][container[@EQID='TEST0000002']]",
						inContext);
				// text()= requires the display to be exactly 'No Error', a stricter test than the
				// contains() checks elsewhere.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//displayMsg[text()=\"No Error\"]",
						inContext);

				//Now FWD & AFT containers are moved to its destinated locations
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(fwdContainer);
				// Reads the slot through getPosition(), not through the getLocSlot() shortcut used
				// in other tests.
				String fwdContainerLocSlot = fwdContainer.getPosition().getLocSlot();
				TestCase.assertEquals("332A02.A", fwdContainerLocSlot);
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(aftContainer);
				String aftContainerLocSlot = aftContainer.getPosition().getLocSlot();
				TestCase.assertEquals("333A02.A", aftContainerLocSlot);
			}

			// Lifts 330A04.A (TEST0000001) as FWD and 329A04.A (TEST0000003) as AFT. The reply
			// must be FORM_REHANDLE with two jobs (job 1 TEST0000001, job 2 TEST0000003), a
			// 'Lifted rehandle(s)' display, and job 1 targeting 'TEST0000002 TEST0000001'.
			private void assertLiftOneIntendedOtherNotIntendedContainers(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" + "  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='330A04.A' JPOS='FWD' />" +
						"    <position PPOS='329A04.A' JPOS='AFT' />" + "  </che>" +
						"</message>";
				//To assert the lift leads to the rehandle form
				assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_REHANDLE']", inContext);
				//To assert work & job count
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//work[@count='2']", inContext);
				//To assert job-1 holds TEST0000001
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]", inContext);
				//To assert job-2 holds TEST0000003
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[2][container[@EQID='TEST0000003']]", inContext);
				//To assert lifted rehandle
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//displayMsg[contains(.,'Lifted rehandle(s)')]",
						inContext);
				//To assert the target of job-1
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][@target='TEST0000002 TEST0000001']", inContext);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Work flow 2
	 *      1. Prepare two vessel load moves for TEST0000001 and TEST0000002 and create TEST0000004 at 332A04.A.
	 *      2. Prepare lift 721 and its joblist; verify the listed containers.
	 *      3. Verify the containers are dispatched to the lift.
	 *      4. Lift from 332A04.A (FWD) and 331A04.A (AFT), complete the rehandle and assert the new positions.
	 *      5. Dispatch truck 720, drive it empty to the row and place the container on it.
	 */
	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow2() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Prepare two vessel load moves for TEST0000001 (05082)
				// and TEST0000002 (05083) at 330A04.A and 331A04.A.
				prepareTwoLoadMovesVesselLoad(context, "330A04.A", //
						"331A04.A", "05082", "05083", //
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, //
						WORK_INSTRUCTION_KEY_HOLDER_1, //
						WORK_INSTRUCTION_KEY_HOLDER_2);

				//create container TEST0000004 at the 332A04.A slot
				WorkFlowTestUtil.createNewContainer(context, 9904L, CONTAINER_NATURAL_KEY_4, "332A04.A");
				// Prepare lift 721
				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				// The job list is opened with TEST0000004 already placed at 332A04.A.
				joblistRMG(liftChe.getShortName(), context);
				// Assert the JOB LIST
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist[@totalCnt='3']", context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000001']",
						context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000002']",
						context);

				// TEST0000003 is listed, although this test does not place it itself.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000003']",
						context);

				//To verify both containers are dispatched
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				//To verify which container user liftup from where
				assertLiftOneIntendedOtherNotIntendedContainers(context);

				//To verify the User scan cntr
				assertCompleteRehandle(context);

				// Setup Dispatch for Rehandle
				prepareTrucks(context, "720");

				//At this point, above preparation is done and the user is ready to do
				//operation of receiving rehandled cntr on trk and dropping it off at the yard

				//Receive job on trk,
				assertReceiveJobOnTruck(context);

				//Drive trk empty to 329A04.A / 328A04.A
				assertDriveEmptyToRow(context, "329A04.A", "328A04.A");

				//At this point user manually places container on the trk
				placeContainerOnTruck(context);
			}

			// Puts TEST0000002 at 329A04.A and TEST0000004 at 328A04.A. The reply must be
			// FORM_DISPATCH with job 1 TEST0000001 and job 2 TEST0000002, and the two containers
			// must sit at the new slots.
			private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
				// Scanning cntr
				String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000002'>" + "      <position PPOS='329A04.A'/>" +
						"    </container> " +
						"    <container EQID='TEST0000004'>" + "      <position PPOS='328A04.A'/>" + "    </container> " +
						"  </che>" + "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				//Recheck job list 721 joblist
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[2][container[@EQID='TEST0000002']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//displayMsg[text()=\"No Error\"]",
						inContext);

				//Now FWD & AFT containers are moved to its destinated locations
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(fwdContainer);
				String fwdContainerLocSlot = fwdContainer.getPosition().getLocSlot();
				// TEST0000002 was lifted as AFT but is checked here as the FWD result of the
				// rehandle.
				TestCase.assertEquals("329A04.A", fwdContainerLocSlot); //FWD
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
				TestCase.assertNotNull(aftContainer);
				String aftContainerLocSlot = aftContainer.getPosition().getLocSlot();
				TestCase.assertEquals("328A04.A", aftContainerLocSlot); //AFT
			}

			/**
			 * Lifts from 332A04.A (FWD) and 331A04.A (AFT) and asserts the resulting work.
			 * @param inContext
			 * @throws Exception
			 */
			private void assertLiftOneIntendedOtherNotIntendedContainers(IEcn4Context inContext) throws Exception {
				// The reply must be FORM_REHANDLE with two jobs, holding TEST0000002 and
				// TEST0000004.
				String inputMsg = "<message type='2635' MSID='8'>" + "  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='332A04.A' JPOS='FWD' />" +
						"    <position PPOS='331A04.A' JPOS='AFT' />" + "  </che>" +
						"</message>";
				//To assert the lift leads to the rehandle form
				assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_REHANDLE']", inContext);
				//To assert work & job count
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//work[@count='2']", inContext);
				//To assert TEST0000002 is in the work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//container[@EQID='TEST0000002']", inContext);
				//To assert TEST0000004 is in the work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//container[@EQID='TEST0000004']", inContext);
			}
		};
		template.initAndExecute();
	}

	// Both twin work instructions are suspended. The job list is requested from TEST0000001 with
	// size 1, and lifting both slots asks for FORM_CONFIRM_CONTAINER. Confirming TEST0000001 FWD
	// and TEST0000002 AFT gives FORM_REHANDLE_NO_SLOT. The drop at 333A04.A and 334A04.A must
	// reply FORM_JOB_LIST with the new slots and 721 IDLE.
	@Test
	public void testRMGPdsRehandleSuspendedWIFromJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				// prepare the crane
				prepareChe(context, true, CheKind.RTG, "721");

				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context,
						"330A04.A", "331A04.A", "05082", "05083",
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

				/**
				 * get the fwd WI and suspend it
				 */
				WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(fwdWorkInstruction);
				// SUSPEND_STATE is written as the char 'B'; the AFT work instruction gets the same
				// value.
				DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);

				/**
				 * get the aft WI and suspend it
				 */
				WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
				TestCase.assertNotNull(aftWorkInstruction);
				DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);

				// No dispatch step follows: the lift is made without picking a job.
				assertJobList(context);
				assertPDSLiftContainerWithoutBeingDispatched(context);
				assertDropContainer(context);

			}

			/**
			 * Requests the job list and checks that the che stays idle and working.
			 */
			private void assertJobList(IEcn4Context inContext) throws Exception {
				// Job-list request with fromEQID and size attributes, not the bare joblist element
				// that joblistRMG sends.
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='721'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);

				// getECState() here; other checks read the same state through getCheECState().
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				// The che must be WORKING while its job step is IDLE.
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}


			/**
			 * Lifts both containers from their slots without them being dispatched.
			 */
			private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='330A04.A' JPOS='FWD' />" +
						"    <position PPOS='331A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// Without a dispatch, the lift has to be confirmed first.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				/**
				 * WHICH CONTAINER TO LIFT: answer
				 */
				final String inputMsg2 = "" +
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='721'>" +
						"    <container EQID='TEST0000001' JPOS='FWD' />" +
						"    <container EQID='TEST0000002' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// Confirming the suspended pair leads to FORM_REHANDLE_NO_SLOT rather than
				// FORM_DISPATCH_LIFTED.
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE_NO_SLOT']", inContext);

				/**
				 * Check the work, the aft container and both lift positions in the response
				 */
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//work[@count='2']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//position[@PPOS='330A04.A']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//position[@PPOS='331A04.A']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);


			}


			/**
			 * Drops both containers into new slots and checks their locations.
			 */
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// Drops at 333A04.A and 334A04.A. The slots are checked before and after the
				// FORM_JOB_LIST reply, and 721 must be IDLE.
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";


				/**
				 * Check that the fwd container is in 330A04.A
				 */
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(fwdContainer);
				TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());

				/**
				 * Check that the aft container is in 331A04.A
				 */
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(aftContainer);
				TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());


				/**
				 * Request to drop, answered with the job list
				 */
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				/**
				 * Assert that the containers were dropped into the new slots
				 */
				TestCase.assertEquals("333A04.A", fwdContainer.getLocSlot());
				// The AFT container's drop slot is 334A04.A.
				TestCase.assertEquals("334A04.A", aftContainer.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}


		};

		template.initAndExecute();
	}

	// Twin 3/4 gets a queue reference on both work instructions, and the job list then shows only
	// twin 1/2 (totalCnt 2). The che lifts 3/4 instead, which becomes a rehandle whose two jobs
	// both target 'TEST0000002 TEST0000001'. After 3/4 are put down at 328A02.A and 329A02.A, 1/2
	// are placed on truck 720 and the job list ends empty.
	@Test
	public void testRMGPdsNoSwapOnLiftJobListWorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A", "05082", "05083",
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
						CONTAINER_NATURAL_KEY_4, "331A02.A");
				prepareTwoLoadMovesVesselLoad(context, "334A02.A", "335A02.A", "05084", "05085",
						CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4,
						WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);
				// Local prepareData, which hides the outer two-argument version. It must run
				// before the job list so the queue reference is in place.
				prepareData(context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				// Local drive-empty: 720 reports 330A04.A and 331A04.A and must stay at
				// TO_ROW_TO_COLLECT_CNTR.
				assertDriveEmptyToRow(context, "330A04.A", "331A04.A");

				joblistRMG(liftChe.getShortName(), context);
				// Only two jobs are listed although four moves were seeded.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//joblist[@totalCnt='2']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/joblist/job[1]/container[@EQID='TEST0000001']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/joblist/job[2]/container[@EQID='TEST0000002']", context);

				verifyBothcontainerAreDispatched(context, "TEST0000002");
				assertPdsLiftContainer(context);
				// The rehandle must finish before 1/2 can be placed on the truck.
				assertCompleteRehandle(context);

				// Outer single-argument placement: both TEST0000001 and TEST0000002 go onto 720
				// with no TKPS.
				placeContainerOnTruck(context);
				// Nothing is left for 721: totalCnt must be 0.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//joblist[@totalCnt='0']", context);

			}

			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
						 + "  <che CHID='720' action='B'>"
						 + "    <position PPOS='"+inFirstContainerPos+"'/>"
						 + "    <position PPOS='"+inSecondContainerpos+"'/>"
						 + "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Writes one QUEUE_REFERENCE value to both work instructions of twin 3/4 through a
			// single map, so both end with the same reference.
			private void prepareData(IEcn4Context inContext) {

				WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
				TestCase.assertNotNull(fwdWorkInstruction);
				WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), inContext);
				TestCase.assertNotNull(aftWorkInstruction);

				final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
				DomainModelTestUtil.update(fwdWorkInstruction, map, inContext);
				DomainModelTestUtil.update(aftWorkInstruction, map, inContext);
			}

			// Lifts 334A02.A and 335A02.A. The reply must be FORM_REHANDLE with TEST0000003 and
			// TEST0000004, a 'Lifted rehandle(s)' display, and both jobs targeting 'TEST0000002
			// TEST0000001'.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						      "<message type='2635' MSID='8'>"
						 	+ "  <che CHID='721' action='L' SPOS='2'>"
						 	+ "    <position PPOS='334A02.A' JPOS='FWD' />"
						 	+ "    <position PPOS='335A02.A' JPOS='AFT' />"
						 	+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_REHANDLE']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//work[@count='2']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//container[@EQID='TEST0000003']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//container[@EQID='TEST0000004']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//displayMsg[contains(.,'Lifted rehandle(s)')]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[1][@target='TEST0000002 TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[2][@target='TEST0000002 TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//position[@PPOS='334A02.A']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//position[@PPOS='335A02.A']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
			}

			// Completes the rehandle to 328A02.A and 329A02.A. The reply must be FORM_DISPATCH,
			// the work must return to TEST0000001 then TEST0000002, and both slots must change.
			private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'> "
					+ " <che CHID='721' action='C'>"
					+ "    <container EQID='TEST0000003'>"
					+ "      <position PPOS='328A02.A'/> "
					+ "   </container> "
					+ "    <container EQID='TEST0000004'>"
					+ "      <position PPOS='329A02.A'/> "
					+ "   </container> "
					+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[2][container[@EQID='TEST0000002']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//displayMsg[text()=\"No Error\"]",
						inContext);
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(fwdContainer);
				String fwdContainerLocSlot = fwdContainer.getPosition().getLocSlot();
				TestCase.assertEquals("328A02.A", fwdContainerLocSlot);
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
				TestCase.assertNotNull(aftContainer);
				String aftContainerLocSlot = aftContainer.getPosition().getLocSlot();
				TestCase.assertEquals("329A02.A", aftContainerLocSlot);

			}

		};

		template.initAndExecute();

	}

	// Twin 1/2 is dispatched at 330A04.A and 331A04.A, but the lift reports 330B01.A and 331B01.A.
	// The reply must be FORM_CONFIRM_CONTAINER offering one option with both containers at their
	// recorded slots. Confirming leads to FORM_DISPATCH_LIFTED, and the drop at 330C02.B and
	// 331C02.B completes to FORM_JOB_LIST.
	@Test
	public void testRMGPdsUnknownLiftJobListCase1WorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

				joblistRMG(liftChe.getShortName(), context);
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				// Lift slots 330B01.A and 331B01.A; the expected confirm positions are the
				// recorded 330A04.A and 331A04.A.
				assertPdsLiftContainerForConfirmContainer(context, "330B01.A", "331B01.A", "330A04.A", "331A04.A" ,"721");
				// Answers the confirm form with the pair in FWD and AFT order.
				assertPdsConfirmContainer(context, "330A04.A", "331A04.A","TEST0000001", "TEST0000002", "721");
				// Valid drop true and dispatch false: the new slots and the job list are expected.
				assertDropContainer(context, "330C02.B", "331C02.B","330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);

			}
		};

		template.initAndExecute();

	}


    // As case 1, but with a single CTR lift at 330B01.A. The confirm form must still offer one
    // option naming both twin containers at 330A04.A and 331A04.A.
    @Test
    public void testRMGPdsUnknownLiftJobListCase2WorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftForSingleUnknownContainerToContainerConfirm(context, "330B01.A", "330A04.A", "331A04.A", "721");
                assertPdsConfirmContainer(context, "330A04.A", "331A04.A", "TEST0000001", "TEST0000002", "721");
                assertDropContainer(context, "330C02.B", "331C02.B", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }

            // Sends one CTR position. The reply must be FORM_CONFIRM_CONTAINER with option-list
            // count 1, both containers and both recorded positions. The messages address 721
            // directly; inCheId is used only to look the che up.
            private void assertPdsLiftForSingleUnknownContainerToContainerConfirm(IEcn4Context inContext,
                                                                                  @NotNull String inUnknownContainerLiftPos,
                                                                                  @NotNull String inFwdContainerConfirmPos, @NotNull String inAftContainerConfirmPos,
                                                                                  @NotNull String inCheId) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='" + inUnknownContainerLiftPos + "' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//option-list[@count='1']", inContext);
                // check that both containers are listed
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inFwdContainerConfirmPos + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inAftContainerConfirmPos + "']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                TestCase.assertNotNull(che);
            }

        };
        template.initAndExecute();
    }


    // The lift is reported at 331A02.A (FWD) and 330A02.A (AFT), not at the twin's slots. The
    // confirm form must still offer the twin at 330A04.A and 331A04.A, and the rest completes as
    // in the unknown-lift case.
    @Test
    public void testRMGPdsEmptyLiftJobListWorkFlowCase1() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainerForConfirmContainer(context, "331A02.A", "330A02.A", "330A04.A", "331A04.A", "721");
                assertPdsConfirmContainer(context, "330A04.A", "331A04.A", "TEST0000001", "TEST0000002", "721");
                assertDropContainer(context, "330C02.B", "331C02.B", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }
        };

        template.initAndExecute();
    }


    // Like case 1, but between the confirm form and the confirmation TEST0000003 is moved onto
    // 330A04.A, the slot recorded for TEST0000001. Confirming the twin must still give
    // FORM_DISPATCH_LIFTED, and the drop still finds TEST0000001 at 330A04.A.
    @Test
    public void testRMGPdsEmptyLiftJobListWorkFlowCase2() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainerForConfirmContainer(context, "331A02.A", "330A02.A", "330A04.A", "331A04.A", "721");
                // Moves TEST0000003 into the slot under test before the confirm form is answered.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "330A04.A", context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, context);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("330A04.A", container.getLocSlot());
                // The confirmation still names TEST0000001 and TEST0000002 and must be accepted.
                assertPdsConfirmContainer(context, "330A04.A", "331A04.A", "TEST0000001", "TEST0000002", "721");
                assertDropContainer(context, "330C02.B", "331C02.B", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }
        };
        template.initAndExecute();
    }


    // Truck 720 receives the twin, drives to the row and gets both containers from 721; the test
    // then drives it laden to 331A and 330A. A final 721 lift that reports NO_SLOT twice, with no
    // job, must reply FORM_CONFIRM_CONTAINER with an empty option list.
    @Test
    public void testRMGPdsNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Trucks are prepared before the lift che here, the reverse of most tests in this
                // file.
                prepareTrucks(context, "720");
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "330A04.A", "331A04.A");
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                // Outer single-argument placement of both containers onto 720.
                placeContainerOnTruck(context);
                assertDriveLadenToRow(context);
                //NO SLOT LIFT OPTION
                assertNoLiftSlot(context);
            }

            // Action 'B' from FORM_TRUCK_LADEN_TO_DEST with block-level positions 331A and 330A.
            // The reply must be FORM_TRUCK_LADEN_AT_DEST while the truck's job step stays
            // TO_SHIP_TO_DROP_CNTR.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" + //B for Full loaded
                        "    <position PPOS='331A'/>" +
                        "    <position PPOS='330A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath("<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" + //B for Full loaded
                        "    <position PPOS='331A'/>" +
                        "    <position PPOS='330A'/>" +
                        "  </che>" +
                        "</message>", "/message[@formId = 'FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Two NO_SLOT positions with an empty refID. With no job available, the confirm list
            // must have count 0.
            private void assertNoLiftSlot(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" + //not sending jobstatus as no job available
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//option-list[@count='0']", inContext);
            }

            private void assertNoSlotDropOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
            }
        };
        template.initAndExecute();
    }

    // Drop at 'XXX.XX' and 'YYY.YY'. The valid-drop flag false makes the helper expect both
    // containers still at 330A04.A and 331A04.A after the FORM_JOB_LIST reply.
    @Test
    public void testRMGPdsJobListNoSlotSetWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertDropContainer(context, "XXX.XX", "YYY.YY", "330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, false, false);
            }
        };
        template.initAndExecute();
    }

    /**
     * Twin vessel load lifted by crane 721 from the job list, then dropped to the same slots.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Send a drop request and check containers, work instructions and the crane's job step.
     */
    @Test
    public void testRMGPdsJobListLiftAndDropSameSlotWorkFlow() {
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                // Static import of TestCase.assertNotNull, the same check other tests call as
                // TestCase.assertNotNull.
                assertNotNull(liftChe);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                assertPdsLiftContainer(context, "MC10517.1","MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                // Local drop, which hides the outer eight-argument one inside this template.
                assertDropContainer(context);

            }

            // Drop at the lift slots. The reply must be FORM_DISPATCH and the work must keep both
            // containers; both executions stay PLANNED and 721 is LADEN_TO_ROW, so the drop is not
            // treated as a completion.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                        "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(fwdContainer);
                assertEquals( "MC10517.1", fwdContainer.getLocSlot());
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(aftContainer);
                assertEquals( "MC10317.1", aftContainer.getLocSlot());

                // check PDS response message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // check dispatched work instructions.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                assertNotNull(fwdWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, fwdWorkExecution.getMoveStageEnum());

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                assertNotNull(aftWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, aftWorkExecution.getMoveStageEnum());

                // check the crane's job step state.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(che);
                // LADEN_TO_ROW, as in the rehandle-back test, rather than IDLE.
                assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    /**
     * Twin vessel load lifted by crane 721 from the job list.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Drop both containers to a position without a slot.
     */
    @Test
    public void testRMGPdsJobListVesselLoadCarryCompleteWorkFlow() {
        // DEFAULT configuration, so the NO_SLOT helper's fixed slots 330A04.A and 331A04.A match
        // the seed.
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // Not self-complete, so both moves stay PLANNED until the drop.
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                // drop both containers to a position without a slot.
                assertDropContainerToNoSlotPosition(context);

            }

        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    /**
     * Twin rail load lifted by crane 721 from the job list.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Drop both containers to a position without a slot.
     */
    @Test(enabled = false)
    public void notAtestRMGPdsJobListRailLoadCarryCompleteWorkFlow() {
        // enabled = false keeps TestNG from running this test. It seeds a rail load instead of a
        // vessel load.
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                // Rail variant of the twin seed: LOC_TYPE 'R', MOVE_KIND 'RLOD', LOC_ID 'KGM01'.
                prepareTwoLoadMovesRailLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                // drop both containers to a position without a slot.
                assertDropContainerToNoSlotPosition(context);

            }

        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    /**
     * Twin rail load to rail cars 331 and 332, lifted by crane 721 from the job list.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Send a drop request and check containers, work instructions and the crane's job step.
     */
    @Test(enabled = false)
    public void notAtestRMGPdsJobListRailLoadWorkFlow() {
        // Also disabled. It sets the RL_LOAD parameter to '1' in ECPRM1, creates rail cars 331 and
        // 332, seeds a rail-load twin toward 331.A11 and 332.A11, and drops there.
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();


                // The RL_LOAD literal is written with value '1' under ECPRM1 before any rail car
                // exists.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

                // Both cars must exist in the cache before the twin is seeded toward their slots.
                createRailCar(context, "331");
                createRailCar(context, "332");

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                prepareTwoLoadMovesRailLoad(context, "330A04.A", "331A04.A", "331.A11", "332.A11", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                assertDropContainer(context);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='331.A11' refID='' JPOS='FWD' />" +
                        "    <position PPOS='332.A11' refID='' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // check the scenario is going to container JobList
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(fwdContainer);
                assertEquals("331.A11.A", fwdContainer.getLocSlot());
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(aftContainer);
                assertEquals("332.A11", aftContainer.getLocSlot());

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                assertNotNull(fwdWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, fwdWorkExecution.getMoveStageEnum());

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                assertNotNull(aftWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, aftWorkExecution.getMoveStageEnum());

                // check the crane's job step state.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Builds a Car directly in the cache. The values map gives gkey and pkey -5001, table
            // id 6, entity name and CAR_ID both set to inCarId, SLOT '3' and TRACK '4'. The
            // bundle's factory turns the map into an XpsObject and then into a domain object
            // through a TaskQueue that is processed at once. A write action then adds the car to
            // the cache mapper.
            private void createRailCar(IEcn4Context inContext, String inCarId) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);

                assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

                // create a new carriage object and adds it to cache.
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarId);
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, inCarId);
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");

                XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);

                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                // Processes the work queued by createDomainObject before the car is added.
                taskQueue.process();

                // The mapper add runs inside an AbstractWriteAction, and execute's result rethrows
                // any exception raised there.
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };

                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                assertNotNull(xpsCar);
            }
        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    // The lift che is put in pool UNASSIGNED with that point of work set to MANUAL dispatch, while
    // truck 720 is moved to pool K31. The NO_SLOT drop naming CHID 720 with TKPS 1 and 3 must
    // still put both containers on the truck: CARRY_UNDERWAY, the laden broadcast, 721 IDLE and
    // the truck at TO_SHIP_TO_DROP_CNTR.
    @Test
    public void testRMGPdsJobListNoSlotSetTruckInDifferentPoolWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                //update the pool to unassigned
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);
                // CheBizMetafield.POOL takes the pool's key, not its name.
                DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        context);
                //update PointOfWork dispatch mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // DISPATCH_MODE is written as the ordinal of PowDispatchMode.MANUAL, widened to
                // long.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), context);
                prepareTrucks(context, "720");
                //update the truck pool
                Pool truckPool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), context);
                TestCase.assertNotNull(truckPool);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(truck);
                // The truck's pool is changed after prepareTrucks has logged 720 in under
                // UNASSIGNED.
                DomainModelTestUtil.update(truck, Collections.singletonMap(CheBizMetafield.POOL, truckPool.getKey()), context);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
                        CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertDropContainerNoSlot(context);
            }

            // The slots are checked before the drop only, since afterwards the containers ride on
            // the truck.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(fwdWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdWorkExecution.getMoveStageEnum());
                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(aftWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftWorkExecution.getMoveStageEnum());
                //verify drop on truck
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // NO_SLOT drop with TKPS but no CHID. Truck 720 is not named, yet after it has received the
    // job, arrived at the row and reported block positions 330A and 331A, it must receive both
    // containers.
    @Test
    public void testRMGPdsJobListNoSlotConfirmTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareTrucks(context, "720");
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
                        CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2);
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "330A04.A", "331A04.A");
                // The same request type again, now with block positions 330A and 331A; the truck
                // must still be AT_ROW_TO_COLLECT_CNTR.
                assertDriveEmptyAtRow(context, "330A", "331A", "720");
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertNoSlotDropOnTruck(context);
            }

            // Without a CHID, the drop must still end in FORM_JOB_LIST with both moves
            // CARRY_UNDERWAY, the laden broadcast on 720, 721 IDLE and the truck at
            // TO_SHIP_TO_DROP_CNTR.
            private void assertNoSlotDropOnTruck(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(fwdWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdWorkExecution.getMoveStageEnum());
                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(aftWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftWorkExecution.getMoveStageEnum());
                //verify drop on truck
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }


  // Truck 720 is never logged in or made available in this test. The NO_SLOT drop onto it must
  // still reply FORM_JOB_LIST, but the moves reach CARRY_COMPLETE instead of CARRY_UNDERWAY, 720
  // gets a FORM_LOGIN broadcast, and its job step becomes LADEN_TO_SHIP.
  @Test
  public void testRMGPdsJobListNoSlotSetNotWorkingWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The qualified this forms reach the outer helpers. Only assertDropContainerNoSlot is
        // declared in this template, so the qualifier is explicit rather than required.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(
                        context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertPdsLiftContainer(context,
                        "330A04.A", "331A04.A", false, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        assertDropContainerNoSlot(context);
      }

      private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(fwdWorkExecution);
        // CARRY_COMPLETE here, where the variants with a prepared truck expect CARRY_UNDERWAY.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, fwdWorkExecution.getMoveStageEnum());
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(aftWorkExecution);
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, aftWorkExecution.getMoveStageEnum());
        // The truck that was never logged in is sent FORM_LOGIN.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_LOGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(truck);
        // LADEN_TO_SHIP, a different step from the TO_SHIP_TO_DROP_CNTR of a prepared truck.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, truck.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }


  // The drop gives no tier: positions 333A16 and 334A16 without a suffix, with the yard otherwise
  // empty. After the outer prepareData sets pool, dispatch mode, a che zone and PDS_TRT '0', the
  // drop must place the containers at tier A, 333A16.A and 334A16.A.
  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryNoContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // No yard data. Yard is empty
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareData(context, liftChe);
        // The data preparation just above ran before the twin was seeded.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        // No lift is sent before this drop; the containers are still at their seed slots when it
        // arrives.
        assertDropContainer(context);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //Assert the A slot is inferred
        TestCase.assertEquals("333A16.A", fwdContainer.getLocSlot());
        TestCase.assertEquals("334A16.A", aftContainer.getLocSlot());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryOccupiedContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareData(context, liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);
        DomainModelTestUtil.updateContainerPosition(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, "333A16.A", context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_4, "334A16.A");
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        assertDropContainer(context);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //Assert the B slot is inferred
        TestCase.assertEquals("333A16.B", fwdContainer.getLocSlot());
        TestCase.assertEquals("334A16.B", aftContainer.getLocSlot());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryFullyOccupiedContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);

        prepareData(context);

        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        assertDropContainer(context);
      }

      private void prepareData(IEcn4Context inContext) {
        //Yard logically full
        WorkFlowTestUtil.createNewContainer(inContext, 9995l, ContainerNaturalKey.get("TEST000006"), "333A16.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9998l, ContainerNaturalKey.get("TEST000004"), "333A16.B");
        WorkFlowTestUtil.createNewContainer(inContext, 9997l, ContainerNaturalKey.get("TEST000005"), "333A16.C");

        WorkFlowTestUtil.createNewContainer(inContext, 9991l, ContainerNaturalKey.get("TEST000009"), "334A16.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9992l, ContainerNaturalKey.get("TEST000008"), "334A16.B");
        WorkFlowTestUtil.createNewContainer(inContext, 9993l, ContainerNaturalKey.get("TEST000007"), "334A16.C");

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che>" + "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //Yard is full
        TestCase.assertEquals("333A16.C", fwdContainer.getLocSlot());
        TestCase.assertEquals("334A16.C", aftContainer.getLocSlot());

      }
    };
    template.initAndExecute();
  }

    @Test
    public void testRMGPdsNoTierTOSInferOnInventoryOnWheeledSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertDropContainer(context);
            }

            //drop two disp containers for  next 2 moves
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che></message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                TestCase.assertEquals("333A16", fwdContainer.getLocSlot());
                TestCase.assertEquals("334A16", aftContainer.getLocSlot());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsNoTierTOSInferOnPDSTRTYES() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertDropContainer(context);
            }

            //drop two disp container
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che></message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                TestCase.assertEquals("333A16.A", fwdContainer.getLocSlot());
                TestCase.assertEquals("334A16.A", aftContainer.getLocSlot());
            }
        };
        template.initAndExecute();


    }

    @Test
    public void testRMGPdsNoTierTOSInferOnPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.2", "MC10317.2", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
                joblistRMG(liftChe.getShortName(), context);

                assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.2", "MC10317.2", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext, @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos,
                                                boolean inIsCheSelfComplete, @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId,
                                                @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId, @NotNull String inCheId) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='" + inCheId + "' action='L' SPOS='2'>" +
                        "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //verify proper WI and EQ associated with the CHE

                String clientPingMsg = "";
                String fwdContainerId = "";
                String aftContainerId = "";
                switch (inCheId) {
                    case "721":
                        clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                        fwdContainerId = "TEST0000001";
                        aftContainerId = "TEST0000002";
                        break;
                    case "723":
                        clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                        fwdContainerId = "TEST0000003";
                        aftContainerId = "TEST0000004";
                        break;
                    default:
                        break;
                }
                assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='MC10517.2']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='MC10317.2']", inContext);
                //verify proper EQ, JOB/Move Stage
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                TestCase.assertNotNull(che);
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
                if (!inIsCheSelfComplete) {
                    assert WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage);
                    assert WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage);
                } else {
                    assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(aftWiMoveStage);
                    assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(fwdWiMoveStage);
                }
            }

            /**
             * Drops both containers and checks their slots before and after the drop.
             */
            private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull String inAftContainerDropPos,
                                             @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos,
                                             @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId,
                                             boolean inIsValidDropPos, boolean inIsTargetFormIsDispatch) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  " +
                        "<che CHID='721' action='D'>" +
                        "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />" +
                        "  </che></message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());

                if (inIsTargetFormIsDispatch) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                } else {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                }
                if (inIsValidDropPos) {
                    TestCase.assertEquals("MC10918.1", fwdContainer.getLocSlot());
                    TestCase.assertEquals("MC11118.1", aftContainer.getLocSlot());
                } else {
                    TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());
                    TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());
                }
            }
        };
        template.initAndExecute();
    }


  /**
   * Test Scenario Given : No Tier containers with suspended work instructions, twin cap RMG in Job List
   * When : RMG is in JobList , PDS corresponding to the no tier Work Instruction
   * Expected : RMG gets the rehandle-no-slot form, the job list shows both containers, and the drop moves them to the given slots.
  */
  @Test
  public void testRMGPdsNoTierRehandleSuspendedWIFromJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
                                     CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                                     WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction,
                Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction,
                Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);

        joblistRMG(liftChe.getShortName(), context);
        assertPDSLiftContainerWithoutBeingDispatched(context);
        assertDropContainer(context);
      }

    private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='L' SPOS='2'>" +
                          "    <position PPOS='330A04.A' JPOS='FWD' />" +
                          "    <position PPOS='331A04.A' JPOS='AFT' />" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                          "  <che CHID='721'>" +
                          "    <container EQID='TEST0000001' JPOS='FWD' />" +
                          "    <container EQID='TEST0000002' JPOS='AFT' />" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE_NO_SLOT']", inContext);

        //check container rehandle count
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//work[@count='2']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000001']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000002']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//position[@PPOS='330A04.A']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//position[@PPOS='331A04.A']" , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);

        assertNotNull(che);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='D'>" +
                          "    <position PPOS='333A12' JPOS='FWD' />" +
                          "    <position PPOS='334A12' JPOS='AFT' />" +
                          "  </che>" +
                          "</message>";

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        assertEquals("330A04.A", fwdContainer.getLocSlot());

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals("331A04.A", aftContainer.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertEquals("333A12.A", fwdContainer.getLocSlot());
        assertEquals("334A12.A", aftContainer.getLocSlot());
      }
      };
    template.initAndExecute();
  }

  /**
   * Test Scenario
   * Given : Plan to load on truck but dropped in Yard
   * When : RMG is in JobList , PDS corresponding to that WorkInstruction
   * Expected : Truck is sent back empty to origin with both containers still in its job, work instructions stay planned and containers are in the yard slots.
   */
  @Test
  public void testRMGPdsPlanToLoadButDroppedInYardWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                                     CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                                     WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
        joblistRMG(liftChe.getShortName(), context);
        verifyBothcontainerAreDispatched(context, "TEST0000001");
        assertPdsLiftContainer(context);
        assertDropContainers(context);
      }

      private void assertDropContainers(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='27'>" +
                          "  <che CHID='721' action='D'>" +
                          "       <position PPOS='MC10014.1' JPOS='FWD'/>" +
                          "       <position PPOS='MC10012.1' JPOS='AFT'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        //check container of truck
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                                          "/message/che/work/job/container[@EQID='TEST0000001']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                                          "/message/che/work/job/container[@EQID='TEST0000002']" , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);

        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
                inContext);
        assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.PLANNED, fwdWiMoveStage);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.PLANNED, aftWiMoveStage);

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        assertEquals("MC10014.1", fwdContainer.getLocSlot());

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals("MC10012.1", aftContainer.getLocSlot());
      }

      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext,
                                         @NotNull String inFirstContainerPos,
                                         @NotNull String inSecondContainerpos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='" + inFirstContainerPos + "'/>" +
                                  "    <position PPOS='" + inSecondContainerpos + "'/>" +
                                  "  </che>" +
                                  "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='L' SPOS='2'>" +
                          "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                          "    <position PPOS='MC10317.1' JPOS='AFT'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //check container rehandle count
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//work[@count='2']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000001']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000002']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//displayMsg[contains(.,'Lifted')]" , inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='D'>" +
                          "    <position PPOS='MC10014.1' JPOS='CTR' />" +
                          "  </che>" +
                          "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(container);
        assertEquals("MC10317.1", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertEquals("MC10014.1", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);

        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }



    };

    template.initAndExecute();
  }

    @Test
    public void testRmgPDSLiftTwoWorkInstructionForContainer() {
        CacheTemplate templateTwinCap = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context =  inBootstrap.getContext();
                //Prepare assets for drive test
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare domain objects for drive test

                prepareYardMoveWorkInstruction(context, "MC10517.1","MC10319.1", CONTAINER_NATURAL_KEY_1, WORK_INSTRUCTION_KEY_HOLDER_1);


                //Prepare trucks
                prepareTrucks(context, "720");

                assertPdsLiftContainer(context, "MC10517.1");
            }

            private void prepareYardMoveWorkInstruction(IEcn4Context inContext, @NotNull String inFromPos, @NotNull String inToPos, @NotNull ContainerNaturalKey inContainerId, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder){
                WorkFlowTestUtil.prepareMove(inContainerId,inFromPos,inWorkInstructionIKeyHolder, inToPos, inContext);
                assertContainerPlan(inContainerId, true, inContext);
                DomainModelTestUtil.updateContainerPosition(inContainerId, inFromPos, inContext);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext, @NotNull String inPosition) throws Exception {
            	String inputMsg = "<message type='2630' MSID='8'>  <che CHID='721' action='L' SPOS='2'>       <position PPOS='" + inPosition+ "' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

        };
        templateTwinCap.initAndExecute();
    }

    // Prepare Che and Login

    private void prepareChe(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind, @NotNull String inCheId) {
        //Prepare Lift Che
        CheNaturalKey cheNaturalKey = CheNaturalKey.get(inCheId);
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(liftChe);
        DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, inIsTwinCap), inContext);
        Ecn4Util.setValue(liftChe,"_cheKind",(long) inCheKind.ordinal());
        Ecn4Util.setValue(liftChe,"_cheOperatingMode",(long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        loginEquipment(liftChe.getShortName(), inContext);

        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {

    	String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='"+inCheId+"'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    	String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    //Prepare Scenario for RMG Twin Vessel Load Dispatch

    private void prepareTwoLoadMovesVesselLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos, @NotNull String inFirstContainerToPos, @NotNull String inSecondContainerToPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId, @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId, @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId) {
        //Prepare lift jobs for drive test

        DomainModelTestUtil.updateContainerPosition(inFistContainerId, inFirstContainerPos, inContext);
        assertContainerPlan(inFistContainerId, true, inContext);
        DomainModelTestUtil.updateContainerPosition(inSecondContainerId, inSecondContainerPos, inContext);
        assertContainerPlan(inSecondContainerId, true, inContext);

        WorkFlowTestUtil.prepareTwinWorkInstructions(inFwdWorkInstructionId,inFirstContainerToPos,inAftWorkInstructionId,inSecondContainerToPos, inContext);

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);


        //Mark aft work instruction as twin intended put
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);
        //prioritize vessel Work Instruction
        WorkFlowTestUtil.setPrioritizationValue(inFwdWorkInstructionId, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(inAftWorkInstructionId, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(inFwdWorkInstructionId, map, inContext);
        DomainModelTestUtil.update(inAftWorkInstructionId, map, inContext);
    }

    //Prepare Scenario for RMG Twin Rail Load Dispatch

    private void prepareTwoLoadMovesRailLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos, @NotNull String inFirstContainerToPos, @NotNull String inSecondContainerToPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId, @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId, @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId) {
        //Prepare lift jobs for drive test

        DomainModelTestUtil.updateContainerPosition(inFistContainerId, inFirstContainerPos, inContext);
        assertContainerPlan(inFistContainerId, true, inContext);
        DomainModelTestUtil.updateContainerPosition(inSecondContainerId, inSecondContainerPos, inContext);
        assertContainerPlan(inSecondContainerId, true, inContext);
        WorkFlowTestUtil.prepareTwinWorkInstructions(inFwdWorkInstructionId,inFirstContainerToPos,inAftWorkInstructionId,inSecondContainerToPos, inContext);
        //Mark fwd work instruction as twin intended put
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);

        //Mark aft work instruction as twin intended put
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);
        //prioritize rail Work Instruction
        WorkFlowTestUtil.setPrioritizationValue(inFwdWorkInstructionId, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(inAftWorkInstructionId, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
        DomainModelTestUtil.update(inFwdWorkInstructionId, map, inContext);
        DomainModelTestUtil.update(inAftWorkInstructionId, map, inContext);
    }

    //Prepare scenario for Swap case
    private void prepareSingleLoadMovesVesselLoadForSwapCase(IEcn4Context inContext, @NotNull String inContainerPos, @NotNull ContainerNaturalKey inContainerId, @NotNull String inContainerToPos, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionId) {
        //Prepare lift job for drive test

        DomainModelTestUtil.updateContainerPosition(inContainerId, inContainerPos, inContext);
        assertContainerPlan(inContainerId, true, inContext);
        WorkFlowTestUtil.prepareSingleWorkInstruction(inWorkInstructionId,inContainerToPos,inContext);
        WorkFlowTestUtil.setPrioritizationValue(inWorkInstructionId, 'D', inContext);
        //Make it a vessel load Work Instruction
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(inWorkInstructionId, map, inContext);
    }


  //Request job list

    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext)  throws Exception {
    	
    	String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
    	assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    	 assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
    }


    private void verifyBothcontainerAreDispatched(IEcn4Context inContext, String inSelContainer)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);

        //Verify both work instructions are still in planned state
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
        assert (WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage));

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
        assert (WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage));

        //Verify both work instruction are updated and available in Che WI grid
        verifyFwdAftDispatched("TEST0000001", "TEST0000002", inContext);
    }

    private void verifyFwdAftDispatched(@NotNull String inEqidFwd, String inEqidAft, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        //ClientPingMessage
    	assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[1]/container[@EQID='" + inEqidFwd +"']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[1]/container[@JPOS='FWD']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[2]/container[@EQID='" + inEqidAft + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[2]/container[@JPOS='AFT']", inContext);
    }

    //Verify Single container is dispatched successfully when one container is selected from the job list

    private void verifySinglecontainerIsDispatched(IEcn4Context inContext, String inSelContainer)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }

    //Verify Single container is dispatched from FORM_DISPATCH and it's update in WI Grid

    private void dispatchSingleContainerFromFormDischarge(@NotNull IEcn4Context inContext, @NotNull String inContainer, @NotNull String inContainerPosition)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job/container[@EQID='" + inContainer + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work[@count='1']", inContext);

        //After dispatching, the container slot should match the expected position

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);

        assertEquals(inContainerPosition, container.getContainerPosition().getLocSlot());
    }

    //Verify Single Container is dispatched successfully when single vessel load move added in queue
    private void verifyOnlyOnecontainerIsDispatched(IEcn4Context inContext, String inSelContainer)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);

        XmlTree outputMessage = processRequest(inputMsg, inContext);
        XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)", outputMessage.getTreeString());
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }

    //Submit a container from the idle form and verify both containers of the che are dispatched
    private void submitionFromIdeaFormAndDispatchedBothContainers(@NotNull String inCheId, @NotNull String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
    	
    	String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='A'>" +
                "    <container EQID='" + inContainerID + "'/>" +
                "  </che>" +
                "</message>";
         assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";

        switch (inCheId) {
            case "721":
                clientPingMsg ="<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            case "723":
            	clientPingMsg ="<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;
            default:
                break;
        }

        assertMessageRequestResponseXPath(clientPingMsg, "//displayMsg[contains(.,'No Error')]", inContext);
        //Verify both containers are in the che work list
        assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='" + aftContainerId + "']", inContext);
    }

    private void submitionFromIdeaFormAndDispatchedOnlyOneContainers(@NotNull String inCheId,
                                                                     @NotNull String inContainerID,
                                                                     IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='A'>"
                + "    <container EQID='" + inContainerID + "'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        // Verify that there is only 1 container in the dispatch screen
        // Verify that there is only 1 container in dispatched work instruction list
        switch (inCheId) {
            case "721": {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='" + inContainerID + "']", inContext);
                break;
            }
            case "723": {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                        "/message/che/work/job/container[@EQID='" + inContainerID + "']", inContext);
                break;

            }
        }
        XmlTree outputMessage = processRequest(inputMsg, inContext);
        XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)",
                outputMessage.getTreeString());
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }

    private void assertPdsLiftContainer(IEcn4Context inContext,
                                        @NotNull String inFwdContainerLiftPos,
                                        @NotNull String inAftContainerLiftPos,
                                        boolean inIsCheSelfComplete,
                                        @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId,
                                        @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId,
                                        @NotNull String inCheId) throws Exception {
        //Submit the lift of the twin containers
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='L' SPOS='2'>"
                + "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />"
                + "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";
        //Ping message and expected containers depend on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;

            }
        }
        //Both twin containers are in the che's work
        assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inFwdContainerLiftPos + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inAftContainerLiftPos + "']", inContext);
        //Check both work instructions after the lift
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        WorkInstruction fwdWorkInstruction
                = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
        WorkInstruction aftWorkInstruction
                = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
        if (!inIsCheSelfComplete) {
            assert (WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage)); // aft-wi should remain in planned
            assert (WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage)); // fwd-wi should remain in planned
        } else {
            assert (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(aftWiMoveStage));  // aft-wi should be carry underway
            assert (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(fwdWiMoveStage)); // fwd-wi should be carry underway
        }
    }

    private void assertPdsLiftContainerForConfirmContainer(IEcn4Context inContext,
                                                           @NotNull String inFwdContainerLiftPos,
                                                           @NotNull String inAftContainerLiftPos,
                                                           @NotNull String inFwdContainerConfirmPos,
                                                           @NotNull String inAftContainerConfirmPos,
                                                           @NotNull String inCheId) throws Exception {
        //Submit the lift of the twin containers
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='L' SPOS='2'>"
                + "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />"
                + "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";
        //Ping message and expected containers depend on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;

            }
        }
        // One twin container pair is offered for confirmation
        assertMessageRequestResponseXPath(clientPingMsg, "//option-list[@count='1']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inFwdContainerConfirmPos + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inAftContainerConfirmPos + "']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
    }

    private void assertPdsConfirmContainer(IEcn4Context inContext,
                                           @NotNull String inFwdContainerLiftPos,
                                           @NotNull String inAftContainerLiftPos,
                                           @NotNull String inFwdContainerId,
                                           @NotNull String inAftContainerId,
                                           @NotNull String inCheId) throws Exception {
        //Submit the CONFIRM_CONTAINER twin container
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                + "  <che CHID='" + inCheId + "'>"
                + "    <container EQID='" + inFwdContainerId + "' JPOS='FWD' />"
                + "    <container EQID='" + inAftContainerId + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";
        //Ping message and expected containers depend on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;

            }
        }
        //Both twin containers are in the che's work
        assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + fwdContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + aftContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inFwdContainerLiftPos + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inAftContainerLiftPos + "']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
    }

    private void assertPdsSingleLiftContainer(IEcn4Context inContext,
                                              @NotNull String inCheId, @NotNull String inContainerId,
                                              @NotNull String inContainerLiftPos)
            throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                + "  <che CHID='" + inCheId + "' action='L' SPOS='2'>"
                + "    <position PPOS='" + inContainerLiftPos + "' JPOS='CTR' />"
                + "  </che>"
                + "</message>";
        String clientPingMsg = "";
        //Ping message depends on the che
        switch (inCheId) {
            case "721": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                break;
            }
            case "723": {
                clientPingMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                break;

            }
        }
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + inContainerId + "']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//position[@PPOS='" + inContainerLiftPos + "']", inContext);
    }

    private void assertCancelAfterPDSLift(IEcn4Context inContext,
                                          @NotNull String inPrevSubmittedFrom)
            throws SAXException, IOException, XpathException {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>"
                + "  <che CHID='721' action='X'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inPrevSubmittedFrom + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        //First Entity of Twin Container verify the move stage
        assertNotNull(fwdWorkInstruction);
        assertNotNull(fwdWorkInstruction.getWorkExecution());
        assertNotNull(fwdWorkInstruction.getWorkExecution().getMoveStageEnum());
        assertContains(fwdWorkInstruction.getWorkExecution().getMoveStageEnum().toString(),
                WorkExecutionMoveStage.PLANNED.toString());
        //Second Entity of Twins Container verify the move stage
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        assertNotNull(aftWorkInstruction.getWorkExecution());
        assertNotNull(aftWorkInstruction.getWorkExecution().getMoveStageEnum());
        assertContains(aftWorkInstruction.getWorkExecution().getMoveStageEnum().toString(),
                WorkExecutionMoveStage.PLANNED.toString());
    }

    private void assertDropContainer(IEcn4Context inContext,
                                     @NotNull String inFwdContainerDropPos,
                                     @NotNull String inAftContainerDropPos,
                                     @NotNull String inFwdContainerLiftPos,
                                     @NotNull String inAftContainerLiftPos,
                                     @NotNull ContainerNaturalKey inFistContainerId,
                                     @NotNull ContainerNaturalKey inSecondContainerId,
                                     boolean inIsValidDropPos, boolean inIsTargetFormIsDispatch)
            throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='721' action='D'>"
                + "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />"
                + "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        Container fwdContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
        assertNotNull(fwdContainer);
        assertEquals(inFwdContainerLiftPos,
                fwdContainer.getLocSlot());
        Container aftContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
        assertNotNull(aftContainer);
        assertEquals(inAftContainerLiftPos,
                aftContainer.getLocSlot());
        if (inIsTargetFormIsDispatch) {
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        } else {
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        }
        if (inIsValidDropPos) {
            assertEquals(inFwdContainerDropPos,
                    fwdContainer.getLocSlot());
            assertEquals(inAftContainerDropPos,
                    aftContainer.getLocSlot());
        } else {
            assertEquals(inFwdContainerLiftPos,
                    fwdContainer.getLocSlot());
            assertEquals(inAftContainerLiftPos,
                    aftContainer.getLocSlot());
        }
    }

    private void assertDropContainerToNoSlotPosition(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='721' action='D'>"
                + "    <position PPOS='NO_SLOT' JPOS='FWD' />"
                + "    <position PPOS='NO_SLOT' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        Container fwdContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals("331A04.A", aftContainer.getLocSlot());
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        //First Entity of Twin Container verify the move stage
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        assertNotNull(fwdWorkExecution);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, fwdWorkExecution.getMoveStageEnum());
        //Second Entity of Twins Container verify the move stage
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        assertNotNull(aftWorkExecution);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, aftWorkExecution.getMoveStageEnum());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    private void assertDropContainerOnTruck(IEcn4Context inContext,
                                            @NotNull String inFwdContainerDropPos,
                                            @NotNull String inAftContainerDropPos,
                                            @NotNull String inFwdContainerLiftPos,
                                            @NotNull String inAftContainerLiftPos,
                                            @NotNull String inTruckId) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='721' action='D'>"
                + "    <position PPOS='NO_SLOT'  TKPS='1' CHID='" + inTruckId + "' JPOS='FWD' />"
                + "    <position PPOS='NO_SLOT'  TKPS='3' CHID='" + inTruckId + "' JPOS='AFT' />"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        //First Entity of Twin Container verify the move stage
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);
        //Second Entity of Twins Container verify the move stage
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);
        assertBroadcastMessageReceived(CheNaturalKey.get("720"),
                StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        Container fwdContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());
        Container aftContainer
                = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(truck);
        assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
    }

    private void prepareTrucks(final IEcn4Context inContext, final String... inTruckIDs) {

        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_maximumTeu", 2L);

            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext)
            throws Exception {


        assertFormAfterDispatchXpath(CHE_720_NK,
                Arrays.asList(
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2),
                "/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext,
                                       @NotNull String inFirstContainerPos,
                                       @NotNull String inSecondContainerpos)
            throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void assertDriveEmptyAtRow(@NotNull IEcn4Context inContext,
                                       @NotNull String inFirstContainerPos,
                                       @NotNull String inSecondContainerpos,
                                       @NotNull String inCheId)
            throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void placeContainerOnTruck(@NotNull IEcn4Context inContext)
            throws Exception {

        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='FWD'/>" +
                "    </container>" +
                "    <container EQID='TEST0000002'>" +
                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='AFT'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000001']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000002']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);

        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void prepareData(IEcn4Context inContext, @NotNull Che inCheId) {
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);

        DomainModelTestUtil.update(inCheId, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pointOfWork);

        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        DomainModelTestUtil.createNewCheZone(inContext);

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
    }

    private void placeContainerOnTruck(String inTkps1, String inTkps2, @NotNull IEcn4Context inContext)
            throws Exception {

        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='NO_SLOT' CHID='720'" + (StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ") + " JPOS='FWD'/>" +
                "    </container>" +
                "    <container EQID='TEST0000002'>" +
                "       <position PPOS='NO_SLOT' CHID='720'" + (StringUtils.isNotBlank(inTkps2) ? " TKPS= '" + inTkps2 + "' " : " ") + " JPOS='AFT'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000001']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000002']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);

        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }
}
