package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Fixed key for the work instruction created by prepareMove and looked up again to set its move
   * kind.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testRailDischargeToSpecifiedUnattachedWrongPoolChassis(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Order matters: the move and chassis must exist before the RMG asks for its job list and
        // picks the lift job for TEST0000001.
        prepareMoves(context);
        prepareRMGs(context);
        rmgJoblist(context, "720");
        pickLiftJobOnRmgChe720("TEST0000001", context);
        assertPlaceContainerOnUnattachedChassis(context);
      }


      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {
            "720"
        };
        for(String eqid : eqids){
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);
          // Kind and operating mode are stored as the long of the enum ordinal, so reordering
          // CheKind or CheOperatingMode would change what is written.
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          // The pow reference is cleared and pow set to 0 before login so the CHE starts with no
          // pool of work attached.
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          // Login must happen before the availability message, which reports the CHE as available
          // (AVAL='A') in the UNASSIGNED pool.
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                          + "  <che CHID='" + inCheId + "'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Action 'A' on FORM_JOB_LIST selects the job for the given container on CHE 720; only a
      // non-null reply is checked.
      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" + "    <container EQID='" + inContainerID + "'/>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                  String inputMsg =   "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                                    + "  <che CHID='" + inCheID + "'>"
                                    + "    <joblist/>"
                                    + "  </che>"
                                    + "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareMoves(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        TestCase.assertNotNull(workQueue);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                               _workInstructionKeyHolder1.getKey(),
                                                                               inContext);
        TestCase.assertNotNull(wi1);
        // The work instruction gets location type R and move kind RDSC so the move is handled as a
        // rail discharge.
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        prepareChassis(_containerNaturalKey3.toString(), inContext);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);
        // The two line operators are set to differ on purpose; the mismatch warning asserted later
        // depends on MSC and MLS not being equal.
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), inContext);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        // Equipment type 40CZ with qualifier C is set so that isChassis() is true, and the check
        // right after confirms it.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        TestCase.assertTrue(container.isChassis());
      }

      private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(containerBefore);
        // The container must have no chassis before placement; this is the baseline for the check
        // after placement.
        TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));


        String inputMsg =   "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='C'>" +
                            "    <container EQID='TEST0000001'>" +
                            "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                            "    </container>" +
                            "  </che>" +
                            "</message>";
        // The first confirm with chassis TEST0000003 must be answered with a Line Operator
        // Mismatch message, because prepareMoves gives the container line MLS and the chassis line
        // MSC.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

        // The identical message is sent again; the test expects this repeat to be accepted and
        // answered with FORM_DISPATCH instead of the mismatch warning, so the first send must come
        // before it.
        inputMsg =  "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(container);
        // Even after the accepted placement, the container's CHASSIS field is still expected to be
        // empty, the same as it was before the placement.
        TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

      }
    };
    template.initAndExecute();
  }


  @Test
  public void testRailDischargeToSpecifiedUnattachedWrongPoolChassisDrop(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Same setup as the first test, but the container is then lifted and dropped through
        // separate messages rather than placed with a single confirm.
        prepareMoves(context);
        prepareRMGs(context);
        rmgJoblist(context, "720");
        pickLiftJobOnRmgChe720("TEST0000001", context);
        assertPDSLiftContainer(context);
        assertPDSDropContainerOnUnattachedChassis(context);
      }

      // The lift is taken from 331A04.A, the source slot given to prepareMove, at job position
      // CTR.
      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {
            "720"
        };
        for(String eqid : eqids){
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                          + "  <che CHID='" + inCheId + "'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" + "    <container EQID='" + inContainerID + "'/>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                  String inputMsg =   "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                                    + "  <che CHID='" + inCheID + "'>"
                                    + "    <joblist/>"
                                    + "  </che>"
                                    + "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareMoves(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        TestCase.assertNotNull(workQueue);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                               _workInstructionKeyHolder1.getKey(),
                                                                               inContext);
        TestCase.assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        prepareChassis(_containerNaturalKey3.toString(), inContext);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), inContext);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        TestCase.assertTrue(container.isChassis());
      }

      private void assertPDSDropContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(containerBefore);
        TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

        String inputMsg =   "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='D'>" +
                            "    <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='CTR'  />" +
                            "  </che>" +
                            "</message>";

        // The drop onto chassis TEST0000003 must first be refused with Line Operator Mismatch,
        // since the container (MLS) and chassis (MSC) lines differ.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

        // Resending the same drop is expected to be accepted and lead to FORM_DISPATCH; the order
        // of these two sends matters.
        inputMsg =  "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='CTR'  />" +
                    "  </che>" +
                    "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
        TestCase.assertNotNull(chassis);
        // The chassis slot is checked only to differ from the CITC purpose name.
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

        ContainerPosition position = container.getContainerPosition();
        // After the accepted drop the container's slot must match the PPOS sent in the drop
        // message.
        TestCase.assertEquals("331A15.A", position.getLocSlot());
      }
    };
    template.initAndExecute();
  }
}
