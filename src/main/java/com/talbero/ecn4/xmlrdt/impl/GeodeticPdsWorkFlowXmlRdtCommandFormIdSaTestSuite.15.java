package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testRMGGeodeticJobListIntersectedBinsWorkFlow() {

    // The cache template supplies the bootstrap context. All steps share this one context, so
    // state carries over from one step to the next.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Each step relies on the state left by the one before it, so this order is the workflow
        // under test: data first, then login, availability, job list, dispatch, lift, confirm and
        // drop. Reordering or skipping a step makes the later form assertions fail.
        prepareData(context);
        // This uses the same "720" CHE as CHE_NATURAL_KEY and as the CHID in every message.
        // Changing one without the others sends requests to a CHE that was never prepared.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        prepareGeodeticData(context);
        prepareGeodeticIntersectedData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertConfirmContainerContainer(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {

        // The job list is requested starting from TEST0000001 with size 1, which matches the
        // single move prepared in prepareData.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Each 2609 message carries only the CHID and is checked against the response for CHE 720.
        // It lets one aspect of the current form be asserted at a time after a state-changing
        // request.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//joblist[@totalCnt='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the job list is shown, the job step is still IDLE while the CHE status is already
        // WORKING.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
        Date yardInTime = calendar.getTime();
        // The yard times must be set before the dispatch request is sent, because the dispatch
        // step runs against this container.
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);  // Yard in time
        // The yard out time is two days after the yard in time, so it always falls after the yard
        // in time.
        calendar.add(Calendar.DATE, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);  //  Yard out time


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {

        // The Lift is reported with geodetic coordinates and an empty PPOS, so the position comes
        // from geodeticData rather than from a slot name.
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                "        Height='260' Heading='245.5'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";


        // The lift must lead to the confirm-container form, which carries exactly one option in
        // its list.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//option-list[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);

        // Here only the CHE's existence is checked, with no state assertion after the lift.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {

        // The confirm names the same container and JPOS as the lift, and the expected next form is
        // the lifted dispatch form.
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +

                "  <che CHID='720'>" +
                "    <container EQID='TEST0000001' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);


        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }


      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        // The Set message differs from the Lift only in action and Latitude. It also leaves PPOS
        // empty, so the drop position comes from geodeticData as well.
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Set'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                "           Height='260' Heading='245.5'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // Before the Set message is sent, the container must still be at the source slot given to
        // prepareMove.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // A job list total of zero shows that the only prepared move was consumed by the drop.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//joblist[@totalCnt='0']", inContext);

        // The container is read again after the drop. The slot it must now report is 333A16.A, not
        // the 303A14.A passed to prepareMove.
        TestCase.assertEquals("333A16.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the drop, the job step must return to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool, which is the pool name sent in the login message.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to long. Reordering
        // PowDispatchMode changes the stored value without any compile error.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // This creates one move for TEST0000001 from 331A04.A to 303A14.A under
        // WORK_INSTRUCTION_KEY_HOLDER_1. The later position XPath checks expect these two slots.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);

        // The prioritization value 'D' is set on the same work instruction that prepareMove
        // created, so it must run after prepareMove.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, (char) 'D', inContext);
      }

    };

    // initAndExecute runs execute inside the template, and an exception from any step fails the
    // test.
    template.initAndExecute();
  }
}
