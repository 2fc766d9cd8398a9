package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testTruckPullBareChassisWhenDispatchedLadenConatiner() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                final IEcn4Context context = inBootstrap.getContext();
                mountContainerOntoChassis(context);
                prepareTrucks(context);
                // TEST0000001 is both CHASSIS_1 and _containerNaturalKey1, so this turns the
                // equipment already placed at 293A06 into a chassis; pullChassis later expects
                // that same id as the attached chassis.
                prepareChassis(CHASSIS_1, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "293A06", context);
                // Blocks AF and CF are both set to type 3 so the source and target blocks of the
                // move share one block type.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(container);
                // Work instructions are prepared after the container, chassis and yard blocks are
                // set up, since prepareMove reads the container's current slot 293A05.
                prepareWorkInstructions(context);
                // The truck is dispatched to the laden container on CHASSIS_4 first; only then is
                // a different bare chassis pulled, which is the case this test covers.
                assertReceiveJobOnTruck("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
                /**
                 * Pulls the chassis from the slot.
                 */
                pullChassis("724", "293A06", "FORM_TRUCK_PARK_TRAILER", context);

                // Parking at 293A07 rather than back at 293A06 checks that the park action clears
                // the trailer from the truck; the response must return the driver to
                // FORM_TRUCK_EMPTY_TO_ORIGIN for the still-pending job.
                assertAcknowledgesParkingChassis("724", "293A07", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
              }

              private void assertAcknowledgesParkingChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
              final String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                      "  <che CHID='" + inTruckId + "' action='Park'>" +
                      "    <position PPOS='" + inLocation + "'/>" +
                      "  </che></message>";

              assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
              Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
              TestCase.assertNotNull(che1);
              HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
              TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
          }

          private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
              TestCase.assertNotNull(container);
              // Both the equipment type and its Q type must be set before isChassis reports true;
              // setting only one leaves the assertion below failing.
              DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
              DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
              TestCase.assertTrue(container.isChassis());
          }

          private void mountContainerOntoChassis(IEcn4Context inContext) {
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
              TestCase.assertNotNull(container);
              // Mounting CHASSIS_4 under container 3 makes the dispatched job a laden container on
              // a chassis, distinct from the bare chassis pulled later.
              DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CHASSIS_4), inContext);
              Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
              mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
              DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
          }

          /**
           * Creates a work instruction for the truck driver job to receive
           */
          private void prepareWorkInstructions(IEcn4Context inContext) {
              // The move runs from 293A05, the slot given to container 3 in
              // mountContainerOntoChassis, to CF241; the two slots must agree or dispatch will not
              // find the container.
              WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A05", _workInstructionKeyHolder3, "CF241", inContext);
              WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
              TestCase.assertNotNull(workQueue);
              // Move kind, queue and move number are set one field at a time, each as its own
              // update on the same work instruction.
              DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
              DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
              // The move number is stored as a double, so 1d is passed rather than an int.
              DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
          }

          /**
           * Start job on the truck and receive its first job
           * @param inTruckId Truck Id
           * @param inExpectedForm expected form Id on the truck message
           */
          private void assertReceiveJobOnTruck(String inTruckId, String inExpectedForm, IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
              assertFormAfterDispatchXpath(CheNaturalKey.get(inTruckId), Arrays.asList(_workInstructionKeyHolder3), "/message[@formId='" + inExpectedForm + "']", inContext);
              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
              TestCase.assertNotNull(che);
              // The job step is checked only for the empty-to-origin form; other forms leave the
              // step state unchecked.
              if ("FORM_TRUCK_EMPTY_TO_ORIGIN".equals(inExpectedForm)) {
                  TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
              }

          }

          // Pulls by chassis id with an empty PPOS, so the chassis is found by id rather than by
          // slot; success is read from a displayMsg containing 'No Error' instead of a form id.
          private void pullByChassisId(String inTruckId, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws IOException, SAXException, XpathException {
              final String inputMsg ="<message type='2630' MSID='8'>" +
                      "  <che CHID='" + inTruckId + "' action='Pull'>" + "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                      "  </che></message>";
              assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
          }

          private void pullChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
              final String inputMsg = "<message type='2630'  MSID='8'>" +
                      "  <che CHID='" + inTruckId + "' action='Pull'>" +
                      "    <position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                      "  </che></message>";

              // The reply to a pull must switch the driver to the park-trailer form before the
              // trailer state is checked.
              assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
              Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
              TestCase.assertNotNull(che1);
              HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
              // After the pull the truck must report a specific trailer, not merely some trailer.
              TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
              // The attached chassis id must match _containerNaturalKey1, the equipment updated to
              // slot 293A06 and typed as a chassis earlier in the test, not CHASSIS_4 that carries
              // the laden container.
              TestCase.assertEquals(_containerNaturalKey1.toString(), che1.getECState().getAttachedChassisId());
          }
        };
        template.initAndExecute();

    }


    /**
     * This method is to Prepare Geodetic Data for the AF211 and 303A16 locations.
     */
    private static void prepareGeodeticData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Both bins share latitude, height and heading and differ only in longitude by 0.001;
        // AF211 is mapped as Wheeled and 303A16 as Straddle.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "AF211", "Wheeled", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Straddle", false);

    }

        private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
        private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
        private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
        private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
        private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);


        private final static String CHASSIS_1 = "TEST0000001";
        private final static String CHASSIS_2 = "TEST0000002";
        private final static String CHASSIS_3 = "TEST0000003";
        private final static String CHASSIS_4 = "TEST0000004";

        private static final String DISPLAY_MESSAGE = "Test Message";
        /**
         * The logger is keyed to TruckAbandonJobSaTestSuite rather than this class, so its output
         * appears under that name.
         */
        private static final Logger LOGGER = Logger.getLogger(TruckAbandonJobSaTestSuite.class);

        private enum PdsRequestType {
            ZERO, ONE, TWO, THREE
        }

        private enum ExpectedContainersCount {
            /**
             * Five is spelled in mixed case, unlike the other constants; its name is part of the
             * enum as written.
             */
            ZERO, ONE, TWO, THREE, FOUR, Five
        }


        private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get(CHASSIS_1);
    }
