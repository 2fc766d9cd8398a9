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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.lang.reflect.Field;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Two runs of the same straddle PDS flow, differing only in the PDS user message setting; each
 * builds its own cache through CacheTemplate.
 */
@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{

  /**
   * CHE "720" must match the CHID in every XML message below.
   */
  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
  /**
   * This must match the EQID and fromEQID used in the messages and the XPath checks.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  /**
   * The negative key is the work instruction id that prepareMove and setPrioritizationValue share.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testStraddlePDSSettingEnabledWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        // Enable PDS user messages
        Class classComKalmarEcn4Util = Class.forName("com.talbero.ecn4.util.Ecn4Util");
        // The property name is read by reflection from the field in Ecn4Util, so this test follows
        // any rename of the value; a rename of the field itself makes getDeclaredField throw
        // NoSuchFieldException.
        Field fieldComKalmarEcn4Util = classComKalmarEcn4Util.getDeclaredField("COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED");
        fieldComKalmarEcn4Util.setAccessible(true);
        // The field is static, so the object passed to get is ignored; the value read is the name
        // of the system property, not the setting.
        String ecn4Setting = (String) fieldComKalmarEcn4Util.get(classComKalmarEcn4Util);
        // The property is set before prepareData and login, and is never cleared afterwards, so it
        // stays set in the JVM for any later test.
        System.setProperty(ecn4Setting, "true");

        final IEcn4Context context = inBootstrap.getContext();
        // The order is fixed: data before login, then each step drives the CHE from one form to
        // the next (unavailable, idle, job list, dispatch, lifted, job list), and each step
        // expects the form left by the one before it.
        prepareData(context);
        doLogin(context);

        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertReceivePositionUpdateAfterPDSLift(context);
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        // An availability message with AVAL='A' must move the CHE from FORM_UNAVAILABLE to
        // FORM_IDLE before a job list can be asked for.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Type 2609 carries only the CHID and asks for the CHE's current state; it checks that the
        // single container prepared in prepareData is on the list.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Showing the job list leaves the job step IDLE, but the CHE status is already WORKING
        // once it is available.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        // action='A' accepts the listed container, which moves the form to FORM_DISPATCH.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // And also check that Dispatch jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        // action='L' at the pick slot 331A04.A lifts the container. No formId is sent here, unlike
        // the earlier messages.
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // First arrive at PDS Picking location to lift container
        // The Response will contain the user message listing what was lifted so far
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001')]", inContext);

        // and also check that Lifted jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // and also check that Dispatch jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
        // action='B' with only the block-level PPOS '301A' is a position update while loaded; the
        // CHE must stay on FORM_DISPATCH_LIFTED.
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='301A'/>" +
            "  </che>" +
            "</message>";

        // another position update while Lifted some  containers
        // The Response will contain the user message listing what was lifted so far
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001')]", inContext);

        // and also check that Lifted jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // and also check that Dispatch jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // Now Driver arrive at the drop zone
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // The container's slot does not change on lift or on the position update; it still reads
        // the pick slot until the drop.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // After the drop the CHE returns to FORM_JOB_LIST, and with its only job done the list
        // count is 0.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//joblist[@totalCnt='0']", inContext);
        // The same Container instance fetched before the drop now shows the drop slot, so the drop
        // updates that object in place.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // This reads getCheECState, while assertJobList reads getECState; both expect the job step
        // IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);

        // The CHE is put in the UNASSIGNED pool, and that pool's point of work is set to MANUAL
        // dispatch, so the driver picks the job from the list.
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che,
            Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork unassignedPowForTc7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(unassignedPowForTc7);
        DomainModelTestUtil.update(unassignedPowForTc7,
            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Long) (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // The container starts at 331A04.A with work instruction -1599022048 bound for 303A16.A;
        // the lift and drop messages below use these same slots, so they must change together.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

        // This runs after prepareMove, because it works on the work instruction that prepareMove
        // just created.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }
    };
    // initAndExecute builds the cache from TestConfiguration.DEFAULT and runs execute; any failed
    // assertion or exception fails this test.
    cacheTemplate.initAndExecute();
  }

    @Test
  public void testStraddleMessageDisabledJobListWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        // Disable PDS user messages
        Class classComKalmarEcn4Util = Class.forName("com.talbero.ecn4.util.Ecn4Util");
        Field fieldComKalmarEcn4Util = classComKalmarEcn4Util.getDeclaredField("COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED");
        fieldComKalmarEcn4Util.setAccessible(true);
        String ecn4Setting = (String) fieldComKalmarEcn4Util.get(classComKalmarEcn4Util);
        // Unlike the first test, this sets the same property to "false", so the lift and
        // position-update responses must show 'No Error' instead of the lifted-container list.
        System.setProperty(ecn4Setting, "false");

        final IEcn4Context context = inBootstrap.getContext();

        prepareData(context);
        doLogin(context);

        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertReceivePositionUpdateAfterPDSLift(context);
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // Check the Dispatch jobList also
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // With PDS user messages disabled no lift message is shown
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

        // Check that the lifted job list form is shown
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

      }

      private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='301A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

        // Check that the lifted job list form is shown
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // With messages disabled, the state query after the drop also carries 'No Error'.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//displayMsg[contains(., 'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//joblist[@totalCnt='0']", inContext);

        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che,
            Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork unassignedPowForTc7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(unassignedPowForTc7);
        DomainModelTestUtil.update(unassignedPowForTc7,
            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Long) (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }
    };
    cacheTemplate.initAndExecute();
  }
}
