/*
 * Drives CHE 720 through the check-digit confirm-lift workflows by sending XML RDT messages and
 * checking each response with an XPath expression. Each test builds a CacheTemplate for the
 * CONFIGURABLE_CHECKDIGIT configuration. Its execute first sets up domain state (moves, vessel
 * load, dispatch mode, pool, CHE kind) and then calls assertion steps in a fixed order. The order
 * matters because most request messages carry a formId that must equal the form the previous step
 * left the CHE on. Steps share the Ecn4Bootstrap context and the container and work-instruction
 * key fields declared at the end of the class. Most steps follow up with a CHID 720 read-back
 * request whose response is checked against further XPaths.
 */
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
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class ConfigurableCheckdigitWorkflowXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Vessel-load path with no rehandle. Container TEST0000001's move is turned into a load onto
   * TESTVSL, CHE 720 is bound to a manual-dispatch point of work as kind WSVGC, and the CHE then
   * goes from login to job completion.
   */
  @Test
  public void testFormDispatchConfirmLiftWorkFlow() {
    // The anonymous template's execute and its private helpers run only when initAndExecute is
    // called at the end of the test method, so anything built here exists only inside that call.
    CacheTemplate template = new CacheTemplate(TestConfiguration.CONFIGURABLE_CHECKDIGIT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Slots 331A04.C and 303A16.A show up again in the later XPath checks: the first as the
        // job position, the second prefixed with the vessel id. Change them here and those checks
        // must change with them.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                "303A16.A", context);
        // The second container gets its own move with different slots, but no assertion in this
        // test looks at TEST0000002 or at work instruction 2.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2,
                "303A15.A", context);
        //Change the work queue as vessel load
        prepareVesselLoad(context);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        // Failing fast here keeps the updates below from being handed a null CHE.
        TestCase.assertNotNull(che);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
        TestCase.assertNotNull(pointOfWork);
        // Dispatch mode is stored as the long ordinal of MANUAL, so reordering the PowDispatchMode
        // constants would change the value written here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);
        // Binds the CHE to this point of work through the point of work's key.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
        // Writes the field named "_cheKind" directly, bypassing DomainModelTestUtil, which the
        // other two tests use through convertCheKind. The string must match the field name in Che,
        // and the value is the long ordinal of WSVGC.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());

        // Form chain traced through the steps: login gives FORM_UNAVAILABLE, becoming available
        // from it gives FORM_IDLE, the job list gives FORM_JOB_LIST, dispatch gives FORM_DISPATCH,
        // confirm gives sample:FORM_CONFIRM_LIFT, lifted gives FORM_DISPATCH_LIFTED, and
        // completion returns FORM_JOB_LIST. Reordering breaks the formId each next request
        // carries.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchLoadJob(context);
        assertConfirmLoad(context);
        assertDispatchLiftedLoadJob(context);
        assertCompleteLoadJob(context);
      }

      // Sends action 'A' for TEST0000001 from FORM_JOB_LIST and expects FORM_DISPATCH. A read-back
      // then has to show the job still in moveStage PLANNED with that container on it.
      private void assertDispatchLoadJob(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_DISPATCH']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that the Che is on the container
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathLocation = "/message/che/work/job[@moveStage='PLANNED']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathLocation, inContext);

        //Assert that Container is on CHE
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }

      // The confirm request carries no container element, so the read-back afterwards only proves
      // the CHE's job still holds TEST0000001 once the form has switched to
      // sample:FORM_CONFIRM_LIFT.
      private void assertConfirmLoad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='sample:confirm'>" +
                "  </che>" +
                "</message>";
        String resultXPath = "/message[@formId='sample:FORM_CONFIRM_LIFT']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that contaienr is on the Che
        //Assert that Container is on CHE
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }

      // Reporting the lift of TEST0000001 has to produce a display message naming it. The
      // read-back then has to show FORM_DISPATCH_LIFTED, moveStage CARRY_UNDERWAY, the container,
      // its 331A04.C position and the vessel position.
      private void assertDispatchLiftedLoadJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_LIFT' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedLifted'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // contains() tolerates extra text around the message in this response, unlike the exact
        // text() match used on the read-back below.
        String resultXPath = "//displayMsg[contains(., 'Lifted TEST0000001')]";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //  Assert form is correct
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathExpression = "/message[@formId='FORM_DISPATCH_LIFTED']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathExpression, inContext);

        //  Assert on CHE and at target
        String xPathLocation = "/message/che/work/job[@moveStage='CARRY_UNDERWAY']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathLocation, inContext);

        //  Assert on CHE and at target
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);

        //  Assert on CHE and at target
        String xPathSlot = "/message/che/work/job/position[@PPOS='331A04.C']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathSlot, inContext);

        //Assert that jobs has vessel
        //  Assert on CHE and at target
        String xPathJob = "/message/che/work/job/position[@PPOS='" + "TESTVSL" + "-" + "303A16.A" + "']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathJob, inContext);

        // The exact text() match means the read-back must carry a display message of precisely
        // "Lifted TEST0000001" with nothing around it.
        String xPathContainerDisplay = "//displayMsg[text()='Lifted TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathContainerDisplay, inContext);
      }

      // Completion uses action 'D', carries no formId and names the vessel position
      // TESTVSL-303A16.A with JPOS CTR. The other two tests finish instead with action 'C' and a
      // container element. Success returns the CHE to FORM_JOB_LIST.
      private void assertCompleteLoadJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='" + "TESTVSL" + "-" + "303A16.A" + "' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);
      }

      // The joblist element has no fromEQID or size here, unlike the job-list steps of the two
      // rehandle tests, and only the returned form is checked.
      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * Fork-lift rehandle path. TEST0000001 is planned from 331A04.A, and TEST0000002 is placed at
   * 331A04.B, sharing the 331A04 prefix. Dispatching TEST0000001 is then expected to present
   * TEST0000002 as a rehandle first, with TEST0000001 kept as the job target.
   */
  @Test
  public void testFormAutoRehandleConfirmLiftWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.CONFIGURABLE_CHECKDIGIT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
        TestCase.assertNotNull(pool);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        TestCase.assertNotNull(che);
        // Puts CHE 720 into the UNASSIGNED pool, the same pool name the login message sends.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
        // Uses the update overload that takes a natural key, so the point of work is not fetched
        // or null-checked first, unlike the CHE and pool above.
        DomainModelTestUtil.update(PointOfWorkNaturalKey.get("UNASSIGNED"), Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);
        DomainModelTestUtil.createNewCheZone(context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1,
                "303A16.A", context);
        // Applied after prepareMove, because it addresses the work instruction that prepareMove
        // received through key holder 1.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D',context);
        // Only the position of TEST0000002 is set, with no prepareMove, and the plan check below
        // is made with false before any message is sent.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
        assertContainerPlan(_containerNaturalKey2, false, context);

        // Converts the CHE kind through the test utility, not by writing the field the way the
        // first test does.
        DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, context);
        // Both wrong-confirmation detours force a repeated confirm. sample:confirmedWrong on the
        // rehandle drops back to FORM_AUTO_REHANDLE, and on the target it drops back to
        // FORM_DISPATCH, so the confirm step must be sent again before the lifted step, whose
        // formId expects the confirm-lift form.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertConfirmContainerRehandle(context);
        assertConfirmedWrongRehandle(context);
        assertConfirmContainerRehandle(context);
        assertRehandleLifted(context);
        assertCompleteAutoRehandle(context);
        assertConfirmLiftTarget(context);
        assertConfirmedWrongContainer(context);
        assertConfirmLiftTarget(context);
        assertDispatchLifted(context);
        assertCompleteMove(context);
      }

      // Rejecting the rehandle confirmation still gets a display message containing 'No Error'.
      // The read-back proves nothing moved: form FORM_AUTO_REHANDLE, target TEST0000001 and
      // rehandle TEST0000002 are all unchanged.
      private void assertConfirmedWrongRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_LIFT_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedWrong'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        String resultXPath = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(
                inputMsg,
                resultXPath,
                inContext);

        //Assert the Che on is on the rehandle form for same target
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xpathBackToListOfJobs = "/message[@formId='FORM_AUTO_REHANDLE']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);

        //Assert that Target is the first container
        xpathBackToListOfJobs = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);

        //Assert that rehandle is still on the Che
        xpathBackToListOfJobs = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);
      }

      // Lifting the rehandle TEST0000002 yields a 'Lifted rehandle(s)' message, yet the CHE stays
      // on FORM_AUTO_REHANDLE with the same target. The rehandle has to be completed at 395 before
      // the target can be worked.
      private void assertRehandleLifted(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_LIFT_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedLifted'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";
        String resultXPath = "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000002')]";
        assertMessageRequestResponseXPath(
                inputMsg,
                resultXPath,
                inContext);

        //Assert the Che on is on the rehandle form for same target
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xpathBackToListOfJobs = "/message[@formId='FORM_AUTO_REHANDLE']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);

        //Assert that Target is the first job target
        xpathBackToListOfJobs = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);

        //Assert that rehandle is still on the Che
        xpathBackToListOfJobs = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);
      }

      // Inside this template this definition hides the enclosing class's assertBecomeAvailable. It
      // sends no pool element and checks nothing in the response, so the FORM_IDLE check of the
      // outer version does not apply here.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      // Asks for the job list starting at TEST0000001 with size 1. Besides the returned form, it
      // checks the CHE's EC state in the domain model: job step IDLE while the CHE status is
      // WORKING.
      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert Che is idle
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The EC state is read after the request has been answered, so it reflects the state that
        // processing the message left behind.
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // Here the same action 'A' dispatch as in the first test returns FORM_AUTO_REHANDLE instead
      // of FORM_DISPATCH. The read-back shows TEST0000001 as the job target and TEST0000002 as the
      // container on the job.
      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        // The fetched container is only checked for existence before the message is sent; the
        // object itself is not used afterwards.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
        TestCase.assertNotNull(container);
        String resultXPath = "/message[@formId='FORM_AUTO_REHANDLE']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert the that destination container is the target
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String locationPath = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, locationPath, inContext);

        //Assert that rehandle is on the Che
        String equipmentPath = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, equipmentPath, inContext);
      }

      // Confirms against TEST0000001, the target and not the rehandle, and expects
      // sample:FORM_CONFIRM_LIFT_REHANDLE. Called twice in the test, once before and once after
      // the wrong-rehandle detour, and both times the target and rehandle must be unchanged.
      private void assertConfirmContainerRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='sample:confirm'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        String resultXPath = "/message[@formId='sample:FORM_CONFIRM_LIFT_REHANDLE']";
        assertMessageRequestResponseXPath(
                inputMsg,
                resultXPath,
                inContext);

        //Assert the Che still has target on there
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String locationPath = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, locationPath, inContext);

        //Assert that the rehandle is still on there
        String equipmentPath = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, equipmentPath, inContext);
      }

      // Rejecting the target lift sends no container and returns FORM_DISPATCH with TEST0000001
      // still on the job. That makes the second assertConfirmLiftTarget call possible, since it
      // sends formId FORM_DISPATCH.
      private void assertConfirmedWrongContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_LIFT' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedWrong'>" +
                "  </che>" +
                "</message>";
        String resultXPath = "/message[@formId='FORM_DISPATCH']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that the Target is on the CHE
        //Assert the Che still has target on there
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String equipmentPath = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, equipmentPath, inContext);
      }

      // Same messages and checks as assertConfirmLoad in the first test. Called twice, around the
      // wrong-container detour.
      private void assertConfirmLiftTarget(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='sample:confirm'>" +
                "  </che>" +
                "</message>";
        String resultXPath = "/message[@formId='sample:FORM_CONFIRM_LIFT']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that contaienr is on the Che
        //Assert that Container is on CHE
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }

      // Same lift report and checks as assertDispatchLiftedLoadJob in the first test, minus the
      // position and exact display-text checks, since this move is not a vessel load.
      private void assertDispatchLifted(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_LIFT' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedLifted'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "//displayMsg[contains(., 'Lifted TEST0000001')]";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //  Assert form is correct
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathExpression = "/message[@formId='FORM_DISPATCH_LIFTED']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathExpression, inContext);

        //  Assert on CHE and at target
        String xPathLocation = "/message/che/work/job[@moveStage='CARRY_UNDERWAY']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathLocation, inContext);

        //  Assert on CHE and at target
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }

      // Completes from FORM_DISPATCH_LIFTED with action 'C' and the container, which has to bring
      // the CHE back to FORM_JOB_LIST.
      private void assertCompleteMove(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);
      }

      // Completes the rehandle by putting TEST0000002 at 321B04.A through a position nested in the
      // container element, with no formId. The CHE must then move on to FORM_DISPATCH for the
      // original target, TEST0000001.
      private void assertCompleteAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000002'>" +
                "       <position PPOS='321B04.A'/>" +
                "    </container>" +
                "   </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_DISPATCH']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that Container is on CHE
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * Straddle-carrier version of the rehandle path. The setup matches the fork test except for
   * CheKind.STRAD, and the workflow has no wrong-confirmation detours. All steps are redefined
   * inside this template with a Strad suffix.
   */
  @Test
  public void testFormAutoRehandleConfirmLiftStraddleWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.CONFIGURABLE_CHECKDIGIT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
        TestCase.assertNotNull(pool);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        TestCase.assertNotNull(che);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
        // This setup mirrors the fork test's statement for statement; keep the two in step so that
        // both CHE kinds are tested against the same yard layout.
        DomainModelTestUtil.update(PointOfWorkNaturalKey.get("UNASSIGNED"), Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);
        DomainModelTestUtil.createNewCheZone(context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1,
                "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D',context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
        assertContainerPlan(_containerNaturalKey2, false, context);
        DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.STRAD, context);
        // This template declares its own assertLogin, so this call resolves to that one and not to
        // the enclosing class's identical version.
        assertLogin(context);
        // As in the fork test, becoming available sends no pool and its response is not checked.
        assertBecomeAvailableStrad(context);
        assertJobListStrad(context);
        assertDispatchJobStrad(context);
        assertConfirmContainerRehandleStrad(context);
        assertRehandleLiftedStrad(context);
        assertCompleteAutoRehandleStrad(context);
        assertConfirmLiftTargetStrad(context);
        assertDispatchLiftedStrad(context);
        assertCompleteMove(context);
      }

      // Unlike the fork version, the lifted-rehandle message carries no formId, and it comes
      // straight after the rehandle confirm with no wrong-confirmation step. The expected display
      // message and read-back checks are the same.
      private void assertRehandleLiftedStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedLifted'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";
        String resultXPath = "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000002')]";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert the Che on is on the rehandle form for same target
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xpathBackToListOfJobs = "/message[@formId='FORM_AUTO_REHANDLE']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);

        //Assert that Target is the first job target
        xpathBackToListOfJobs = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);

        //Assert that rehandle is still on the Che
        xpathBackToListOfJobs = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, xpathBackToListOfJobs, inContext);
      }

      // Same message as the fork test's inner assertBecomeAvailable: sent without a pool element,
      // with no check on the response.
      private void assertBecomeAvailableStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      // Matches the fork test's job-list step, including the domain check for IDLE job step and
      // WORKING CHE status.
      private void assertJobListStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert Che is idle
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // Matches the fork dispatch: action 'A' from FORM_JOB_LIST must return FORM_AUTO_REHANDLE
      // with TEST0000001 as target and TEST0000002 as the container.
      private void assertDispatchJobStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
        TestCase.assertNotNull(container);
        String resultXPath = "/message[@formId='FORM_AUTO_REHANDLE']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert the that destination container is the target
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String locationPath = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, locationPath, inContext);

        //Assert that rehandle is on the Che
        String equipmentPath = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, equipmentPath, inContext);
      }

      // Matches the fork rehandle confirm, including confirming against the target TEST0000001;
      // called once here.
      private void assertConfirmContainerRehandleStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='sample:confirm'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        String resultXPath = "/message[@formId='sample:FORM_CONFIRM_LIFT_REHANDLE']";
        assertMessageRequestResponseXPath(
                inputMsg,
                resultXPath,
                inContext);

        //Assert the Che still has target on there
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String locationPath = "/message/che/work/job[@target='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, locationPath, inContext);

        //Assert that the rehandle is still on there
        String equipmentPath = "/message/che/work/job/container[@EQID='TEST0000002']";
        assertMessageRequestResponseXPath(requestXMLStr, equipmentPath, inContext);
      }

      // Confirms the target lift from FORM_DISPATCH, which is where
      // assertCompleteAutoRehandleStrad leaves the CHE.
      private void assertConfirmLiftTargetStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='sample:confirm'>" +
                "  </che>" +
                "</message>";
        String resultXPath = "/message[@formId='sample:FORM_CONFIRM_LIFT']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that contaienr is on the Che
        //Assert that Container is on CHE
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }

      // Reports TEST0000001 lifted and expects FORM_DISPATCH_LIFTED with moveStage CARRY_UNDERWAY,
      // which is the form assertCompleteMove's request names.
      private void assertDispatchLiftedStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_LIFT' MSID='8'>" +
                "  <che CHID='720' action='sample:confirmedLifted'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "//displayMsg[contains(., 'Lifted TEST0000001')]";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //  Assert form is correct
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathExpression = "/message[@formId='FORM_DISPATCH_LIFTED']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathExpression, inContext);

        //  Assert on CHE and at target
        String xPathLocation = "/message/che/work/job[@moveStage='CARRY_UNDERWAY']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathLocation, inContext);

        //  Assert on CHE and at target
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }

      // Identical to the enclosing class's assertLogin; only calls made inside this template reach
      // this copy.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_UNAVAILABLE']";
        assertMessageRequestResponseXPath(
                inputMsg,
                resultXPath,
                inContext);
      }

      // Same completion as the fork test: action 'C' from FORM_DISPATCH_LIFTED back to
      // FORM_JOB_LIST.
      private void assertCompleteMove(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);
      }

      // Same as the fork rehandle completion: TEST0000002 is put at 321B04.A, and the CHE must
      // come back on FORM_DISPATCH with TEST0000001 on the job.
      private void assertCompleteAutoRehandleStrad(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000002'>" +
                "       <position PPOS='321B04.A'/>" +
                "    </container>" +
                "   </che>" +
                "</message>";

        String resultXPath = "/message[@formId='FORM_DISPATCH']";
        assertMessageRequestResponseXPath(inputMsg, resultXPath, inContext);

        //Assert that Container is on CHE
        String requestXMLStr = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
        String xPathEquipment = "/message/che/work/job/container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(requestXMLStr, xPathEquipment, inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * Logs user 1234 in on CHE 720 with AVAL 'L' and pool UNASSIGNED from FORM_LOGIN. The expected
   * FORM_UNAVAILABLE means a later availability step is needed before the job list can be
   * requested. The first and second tests reach this version.
   */
  private void assertLogin(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

    String resultXPath = "/message[@formId='FORM_UNAVAILABLE']";
    assertMessageRequestResponseXPath(
            inputMsg,
            resultXPath,
            inContext);
  }

  /**
   * Sends AVAL 'A' together with the UNASSIGNED pool and requires FORM_IDLE, the form the job-list
   * steps name in their requests. Only the first test reaches this version; the two rehandle
   * templates hide it with their own.
   */
  private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

    String resultXPath = "/message[@formId='FORM_IDLE']";
    assertMessageRequestResponseXPath(
            inputMsg,
            resultXPath,
            inContext);
  }

  /**
   * Turns work instruction 1 into a vessel load. The location type is boxed as a Character, the
   * move kind is the String "LOAD", and LOC_ID "TESTVSL" becomes the prefix of the expected vessel
   * PPOS "TESTVSL-303A16.A". Work instruction 2 is left untouched.
   */
  private void prepareVesselLoad(IEcn4Context inContext) {
    Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
    map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
    map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
    map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
    DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
  }

  /**
   * The key strings must match the EQID values written literally in the XML messages and XPaths,
   * such as TEST0000001 and TEST0000002. These fields are declared last but are initialised when
   * the test instance is constructed, before any test method runs.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Fixed keys. Passing the same holder to prepareMove, setPrioritizationValue and
   * prepareVesselLoad is what makes all three act on one work instruction.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  /**
   * Used only by the first test. The two rehandle tests build the same UNASSIGNED natural key
   * inline when setting the dispatch mode.
   */
  private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");
}
