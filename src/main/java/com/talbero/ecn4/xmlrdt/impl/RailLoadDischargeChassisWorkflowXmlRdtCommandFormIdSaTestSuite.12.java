package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);




  @Test
  public void testRailDischargeToAttachedChassis() {


    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        prepareMoves(context);
        prepareRMG(context);

        // truck which will collect the container at the rail
        prepareTrucks(context, "721" );

        // login truck
        doLogin("721", context);

        // Clearing the container keys on work instruction 3 leaves it without a container of its
        // own, so TEST0000003 can be used as the trailer instead of a move target.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);


        // Both units get the same UNIT_COMBO value before the truck selects its trailer, so the
        // lift later treats the container and the chassis as one combination.
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3l), context);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3l), context);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), context);
        TestCase.assertNotNull(chassis);

        // Precondition for the final check: the chassis must not start in a CITC slot, or the
        // later equality would pass without the placement doing anything.
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

        assertBecomeAvailableEnterTrailer(
                "721",
                _containerNaturalKey3.toString(),
                context);


        // The RMG must request its job list before it picks a job, or the pick refers to a list it
        // never received.
        rmgJoblist(context, "720");
        // The RMG picks the rail container, which work instruction 1 already dispatched to truck
        // 721.
        pickLiftJobOnRmgChe720("TEST0000001", context);

        assertPlaceContainerOnChassis(context);

        // The chassis object was fetched before the placement and is read again here. The test
        // expects the same instance to show the new slot, not a fresh lookup.
        TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
      }

      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);

          // The kind and mode are written straight into the Che fields as ordinal longs.
          // Reordering CheKind or CheOperatingMode changes what is stored here.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        }
      }

      // The login uses the shared unassigned pool and the same login value as the RMG. Only a
      // non-null reply is checked.
      private void doLogin(@NotNull final String inCheId, @NotNull final IEcn4Context inContext) throws Exception {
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


      // This runs the truck from unavailable to available, then trailer selection, dispatch, and
      // arrival at the rail. Each step depends on the state left by the one before.
      private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

        String inputMsg2 = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage2 = sendRequest(inputMsg2, inContext);
        TestCase.assertNotNull(outputMessage2);

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Dispatch happens only after the trailer is attached, so the truck gets work instruction
        // 1 as a rail collection with a trailer already on board.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertTrue(che.getCheECState().isTrailerAttached());

        // The job step must be "to rail" before the arrival message. The next assertion then shows
        // the arrival moved it to "at rail".
        TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        // Action B with an unassigned position reports the truck as arrived at the origin, which
        // should answer with the at-origin form.
        String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='B' >" +
                "       <position PPOS='UNASSIGNED'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN" +
                        "']",
                inContext);

        Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che2);

        TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
      }

      private void prepareRMG(IEcn4Context inContext) throws Exception {
        String[] eqids = {"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);

          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          // Clearing the pow reference and zeroing the pow leaves the RMG outside any pool before
          // login, so the unassigned pool sent in the availability message applies.
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);

          // Login must come before availability; the availability form is sent to a CHE that is
          // already logged in.
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }

      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // The CHE id 720 is fixed in the message, so this only works for the RMG set up in
      // prepareRMG.
      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='" + inContainerID + "'/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareMoves(IEcn4Context inContext) {

        // The block type has to be set before prepareMove so the yard positions used by the move
        // resolve inside a block of that type.
        WorkFlowTestUtil.setYardBlockType("AG", 8, inContext);

        // make moves
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "203A14.A", inContext);

        // look up work queue
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        TestCase.assertNotNull(workQueue);


        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(wi1);

        // put container on rail
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);

        // Moving the container to location type R and marking the instruction RDSC turns the
        // generic move into a rail discharge.
        DomainModelTestUtil.update(container.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);


        prepareChassis(_containerNaturalKey3.toString(), inContext);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);


        // Container and chassis share one line operator, so the pairing is not rejected for mixing
        // operators.
        for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
          DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
        }


      }

      private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);

        // Both the equipment type and the qualifier are changed. The isChassis assertion below
        // fails if either one is missing.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);

        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

        TestCase.assertTrue(container.isChassis());
      }


      private void assertPlaceContainerOnChassis(IEcn4Context inContext) throws Exception {

        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString()),
                inContext);
        TestCase.assertNotNull(containerBefore);


        // Before the lift the container must carry no chassis; the empty string is what the field
        // holds when nothing is mounted.
        TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

        String msg = "<message type='2630" +
                "' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position    PPOS='NO_SLOT' CHID='721' CHASSIS='TEST0000003' JPOS='FWD' />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(msg,
                "/message[@formId='FORM_JOB_LIST" +
                        "']",
                inContext);


        // The truck, not the RMG, must be pushed to the laden-to-destination form. This proves the
        // placement advanced the truck's job step.
        assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // The truck's own state must report the attached chassis after the move, not only the
        // container record.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
                "//che[@CHASSIS='TEST0000003']",
                inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString())
                , inContext);
        TestCase.assertNotNull(container);

        TestCase.assertEquals(_containerNaturalKey3.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
      }


    };
    // Setup and all assertions run inside the template against a fresh cache built from the
    // default configuration.
    template.initAndExecute();
  }

}
