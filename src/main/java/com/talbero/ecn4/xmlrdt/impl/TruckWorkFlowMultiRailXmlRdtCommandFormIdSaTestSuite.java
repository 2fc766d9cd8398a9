/*
 * Runs rail load and rail discharge scenarios end to end by sending XML requests for trucks 724 or
 * 150 and lift machine 720. It then checks the forms named in the replies and the container,
 * chassis and work-instruction state left in the cache. Each test builds an anonymous
 * CacheTemplate whose execute method first seeds data: car MYCAR1, chassis, work instructions and
 * queues. It then logs equipment in, makes it available and steps it through forms in a fixed
 * order, each request naming the form the previous reply reached. Helpers declared inside a
 * template shadow same-named outer helpers for that test only.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.util.CacheHelper;
import java.util.List;
import org.junit.Assert;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.concurrent.TimeUnit;
import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import static com.talbero.xpscache.ContainerArgoBizMetafield.EQUIPMENT_TYPE;
import static com.talbero.xpscache.ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE;
import static com.talbero.xpscache.ContainerArgoBizMetafield.UNIT_COMBO;
import static com.talbero.xpscache.WorkInstructionBizMetafield.CONTAINER_GKEY;
import static com.talbero.xpscache.WorkInstructionBizMetafield.CONTAINER_PKEY;
import static com.talbero.xpscache.WorkInstructionBizMetafield.LOC_TYPE;
import static com.talbero.xpscache.WorkInstructionBizMetafield.MOVE_KIND;
import static com.talbero.xpscache.WorkInstructionBizMetafield.MOVE_NUMBER;
import static com.talbero.xpscache.WorkInstructionBizMetafield.QUEUE_REFERENCE;
import static com.talbero.xpscache.WorkInstructionBizMetafield.SEQUENCE;
import static com.talbero.xpscache.XpsObjectSharedBizMetafield.OBJECT_VERSION;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;
import org.apache.commons.lang.StringUtils;
import com.talbero.ecn4.util.IEventCheck;


/**
 * Each test method creates its own CacheTemplate and seeds its own data inside it. The scenarios
 * share only the final key fields below and the private helpers at the bottom of the class. Those
 * helpers are the outer versions of prepareRMG, prepareMoves, loginEquipment,
 * pickLiftJobOnRmgChe720, pickTruckJobOn720, placeContainerOn724 and completeRailMoveToRailCar.
 * Some templates declare their own versions of these helpers.
 */
@Test(groups="xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Natural key of the first container. Scenarios pass it to WorkFlowTestUtil.prepareMove
     * together with _wi, so it is the box moved by the first work instruction. Its equipment id
     * TEST0000001 also appears literally in the container EQID attributes of the request messages.
     */
    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    /**
     * Natural key of the first chassis, named TEST0000002 in message CHASSIS and TRAL attributes.
     * Scenarios make it a chassis by setting EQUIPMENT_TYPE to 40CZ and Q_EQUIPMENT_TYPE to 'C'.
     * They then either link it to _containerId through the CHASSIS metafield or name it as the
     * target chassis of a placement.
     */
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
    /**
     * Key holder for the first work instruction of _containerId. Scenarios give it MOVE_NUMBER
     * 1.0, and its follow-on, usually _wi2, gets 2.0. The key is read through getKey() wherever
     * the test loads the instruction or compares it with a work assignment's contents.
     */
    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Key holder for the follow-on work instruction. Most scenarios point it at _containerId with
     * SEQUENCE 1 and MOVE_NUMBER 2.0 and send it to MYCAR1.AB1 or a yard slot. The job-list test
     * instead marks its work execution with SET_BYPASS.
     */
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);
	/**
	 * Natural key of a second container, TEST0000003 in messages. It is used by the scenarios that
	 * move two boxes, and by one scenario that turns it into a chassis.
	 */
	private final ContainerNaturalKey _container2Id = ContainerNaturalKey.get("TEST0000003");
	/**
	 * Natural key of a second chassis, TEST0000004 in messages. It is prepared beside the first
	 * one in the wheeled-slot and chassis-elsewhere scenarios.
	 */
	private final ContainerNaturalKey _chassis2Id = ContainerNaturalKey.get("TEST0000004");

	/**
	 * Key holder for a third work instruction. createWorkInstructionDomainObject looks this same
	 * key up by its literal value and copies that instruction's values into a new instruction.
	 */
	private final IKeyHolder<WorkInstruction> _wi3 = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Key holder for a fourth work instruction, keyed 50000. This equals the P_KEY given to the
	 * copy inserted by createWorkInstructionDomainObject and the key passed to
	 * DomainModelTestUtil.createNewWorkInstruction. The scenarios that read _wi4 create an
	 * instruction under that key first.
	 */
	private final IKeyHolder<WorkInstruction> _wi4 = WorkInstructionKeyHolder.get(50000L);

    /**
     * Rail load with car track and slot set. An RLOD move for _containerId, which sits on
     * _chassisId at 289A02.A, is dispatched to truck 724. The truck then reports arriving at that
     * row, and the test ends once its job step is AT_ROW_TO_COLLECT_CNTR.
     */
    @Test(enabled = true)
    public void testRailLoadWithTrackDetails() {
        // The anonymous template only declares the scenario. The final initAndExecute call below
        // is what runs it with the DEFAULT test configuration.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // This resolves to the outer createRailCar, because this template declares none.
                // It caches car MYCAR1 with track 4 and slot 3 before any work instruction names
                // slot MYCAR1.AB1.
                createRailCar(context);
                prepareRailLoadMoves(inBootstrap, context); //Adding workInstructions
                prepareChassis(context);
                // Calls this template's own prepareTrucks, which makes 724 a logged-in truck. The
                // varargs parameter receives the single id "724" as a one-element array.
                prepareTrucks(context, "724");
                prepareRMG(context); //Adding RMG
                // Blocks AF and CF get type 3 and block AG gets type 8. The same three settings
                // are repeated in several scenarios before truck work is dispatched.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                // The dispatch check must come first. assertDrive724EmptyToRow sends a request
                // whose formId is FORM_TRUCK_EMPTY_TO_ORIGIN, the form the dispatch is expected to
                // produce.
                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
            }

            // Builds two moves for _containerId. _wi goes from 289A02.A to MYCAR1.AB1 as an RLOD
            // move in the yard-Admin queue with MOVE_NUMBER 1.0. _wi2 is pointed at the same
            // container with SEQUENCE 1 and MOVE_NUMBER 2.0 and also ends at MYCAR1.AB1.
            private void prepareRailLoadMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "MYCAR1.AB1", inContext);
                // The queue is looked up by its natural key "yard-Admin". Its getKey() is written
                // into _wi's QUEUE_REFERENCE two statements later.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                // Three single-entry maps are applied one after another: move kind as the enum
                // name "RLOD", queue reference, then move number 1.0.
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                // 1.0 here and 2.0 on _wi2 below give the pair distinct ascending move numbers for
                // the same container.
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                WorkInstruction rmgWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(rmgWorkInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                // A Java assert is evaluated only when assertions are enabled. Without them, a
                // missing container surfaces at container.getKey() as a NullPointerException
                // instead of an assertion failure.
                assert (container != null);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // CONTAINER_GKEY and CONTAINER_PKEY both receive the same container key, tying
                // _wi2 to the box that _wi moves.
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(rmgWorkInstruction, values, inContext);
                // Runs after the metafield update, so prepareSingleWorkInstruction sees _wi2
                // already bound to the container when it sets the destination MYCAR1.AB1.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);
            }

            // For each id, the CHE is turned into a truck by setting both its kind and operating
            // mode to TRUCK. Only then does it log in and announce availability. If the CHE lookup
            // returns null, the assertion stops the test before any message is sent.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The enum ordinal is an int and is widened to long before being written under
                    // the field name _cheKind. For example, an ordinal of 2 would be stored as 2L.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // Places the chassis at 289A02.A, the start slot of _wi, after typing it as 40CZ with
            // Q_EQUIPMENT_TYPE 'C'. The container is then typed 4200 and linked to the chassis by
            // writing the string form of _chassisId into its CHASSIS metafield.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                // The position update takes the natural key and a slot name, not the IPositionable
                // fetched above.
                DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // This update is keyed by the container's natural key, while the EQUIPMENT_TYPE
                // update before it passes the container object.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);
            }

            // Dispatches a one-element list holding _wi to CHE 724. The expected XPath requires
            // the resulting message to carry formId FORM_TRUCK_EMPTY_TO_ORIGIN. The CHE is then
            // re-read only to confirm it still resolves.
            private void assertReceiveJobOnTruck724(IEcn4Context inContext) throws Exception {
                // A raw IKeyHolder array is wrapped by Arrays.asList, giving a fixed-size list
                // whose single element is _wi.
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(new IKeyHolder[]{_wi}), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
            }

            // Sends a message with formId FORM_TRUCK_UNAVAILABLE and user AVAL 'A' in pool
            // UNASSIGNED, with TRAL 'N' on the che element. Only a non-null reply document is
            // checked; its form is not inspected.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // The equipment id is concatenated into the CHID attribute. For example, "724"
                // yields <che CHID='724' TRAL='N'>. An id containing a quote character would break
                // the XML.
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Sends action B with position 289A02.A from form FORM_TRUCK_EMPTY_TO_ORIGIN. It
            // expects the reply form FORM_TRUCK_EMPTY_AT_ORIGIN, and then the truck's EC state job
            // step to equal AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                // This helper hands back the reply as a string. Unlike the XPath variant used
                // elsewhere, the form check is a separate assertXPath call on that string.
                String requestResponse = assertMessageRequestResponse(inputMsg, inContext);
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", requestResponse);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                // The CHE is fetched again after the request so that the job step is read from the
                // object held by the cache, not from the one looked up before.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

  /**
   * Rail discharge with car track and slot set. _wi takes _containerId from MYCAR1.AB1 to R0173,
   * and truck 724 is dispatched with _chassisId named as its chassis. The test checks that the
   * truck first fetches the trailer, then drives empty to row 269A01, and finally shows a TPOS on
   * the job's from-position.
   */
  @Test
  public void testRailDischargeWithTrackDetails() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // Here the block types are set before the car exists, while the load scenario sets them
        // after preparing the CHE.
        WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("AG", 8, context);
        createRailCar(context);

        // Calls this template's prepareDischargeMoves. It gives _wi the discharge, gives _wi2 a
        // yard follow-on, and finally moves _wi's queue reference to yard-Admin.
        prepareDischargeMoves(inBootstrap, context);

        prepareChassis(context);
        prepareTrucks(context, "724");
        // Dispatching here must precede truckPullChassis. That request is sent from
        // FORM_TRUCK_FETCH_TRAILER, the form this step expects the truck to reach.
        assertReceiveTruckJob(context);
        truckPullChassis(context);
        doDriveEmptyToRow(context);
      }

      // Sends action U from FORM_TRUCK_FETCH_TRAILER with chassis TEST0000002 at position YARD,
      // expecting FORM_TRUCK_EMPTY_TO_ORIGIN. The truck's EC state must then hold
      // HAS_SPECIFIC_TRAILER with attached chassis id TEST0000002.
      private void truckPullChassis(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
            "  <che CHID='724' action='U'>" +
            "    <position PPOS='YARD' CHASSIS='TEST0000002'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        // Both trailer values are read from the same CHE fetched after the request, so they
        // reflect the state written by the pull.
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        String trail1 = che1.getCheECState().getAttachedChassisId();
        assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        assertEquals("TEST0000002", trail1);
      }

      // Reports arrival at 269A01, which must yield FORM_TRUCK_EMPTY_AT_ORIGIN. It then sends a
      // 2609 message for CHE 724 that has no formId and checks the job in the reply.
      private void doDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='269A01'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        inputMsg = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";

        // The expected path ends in @TPOS, so the reply must carry a TPOS attribute on the job
        // position whose type is 'from'. The value itself is not compared.
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/position[@type='from']/@TPOS", inContext);
      }

      // Dispatches _wi to truck 724 directly through a new DispatchRequestProcessor instead of
      // through a message. The chassis key is passed as the third argument. It then sends a 2609
      // request for 724, expecting formId FORM_TRUCK_FETCH_TRAILER.
      private void assertReceiveTruckJob(IEcn4Context inContext) throws SAXException, IOException, XpathException,
          Ecn4Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Arrays.asList(_wi) builds a one-element list. The third argument names _chassisId; other
        // scenarios pass null there when no chassis is given.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi),  _chassisId);
        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);

        assertNotNull(che1);

        String inputMsg = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);
      }

      // Prepares the discharge moves. _wi moves _containerId from MYCAR1.AB1 to R0173 as RDSC with
      // MOVE_NUMBER 1.0 and EC_STATE_FETCH set to a space. _wi2 follows with SEQUENCE 1,
      // MOVE_NUMBER 2.0 and destination 331A04.C, as a YARD move with yard location type.
      private void prepareDischargeMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
        assertNotNull(container);
        ContainerPosition containerPos = container.getContainerPosition();
        assertNotNull(containerPos);
        // The container's position gets its _locType field set to LOC_TYPE_RAIL directly, matching
        // the car slot MYCAR1.AB1 that prepareMove gave as the origin.
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        final WorkQueue workQueue
            = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"),
                                                                      inBootstrap.getContext());
        assertNotNull(workQueue);
        // In this template Collections.singletonMap is called without explicit type arguments, so
        // each map's value type is inferred from the argument it is given.
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);
        // EC_STATE_FETCH receives the char ' ', a single space, as a Character value.
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

        WorkInstruction workInstruction
            = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
        assertNotNull(workInstruction);
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
        values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
        values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
        values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);

        DomainModelTestUtil.update(workInstruction, values, inContext);
        // prepareSingleWorkInstruction sets 331A04.C as _wi2's destination after its container
        // binding is written.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);
        final WorkQueue workQueue2
            = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"),
                                                                      inBootstrap.getContext());
        assertNotNull(workQueue2);
        DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
        DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
        // This replaces the Rail Queue reference set on _wi earlier, so _wi ends in yard-Admin.
        // _wi2 gets no queue update in this method.
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
      }

      // Same truck set-up as the other scenarios. Because it is declared in this template, calls
      // from execute reach it rather than any outer method.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);
        }
      }

      // Makes the truck available with TRAL 'N'. It is called right after login in prepareTrucks,
      // so the availability message always follows a login for the same id.
      private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='N'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      // Types the chassis as 40CZ with Q_EQUIPMENT_TYPE 'C', places it at R01 and gives it line
      // operator MSK. The container is not linked to it, since in this scenario the truck picks
      // the chassis up itself.
      private void prepareChassis(IEcn4Context inContext) {
        final IPositionable chassis
            = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis,
                                   Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(chassis,
                                   Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        DomainModelTestUtil.updateContainerPosition(_chassisId, "R01", inContext);
        DomainModelTestUtil.update(_chassisId, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
      }
    };

    template.initAndExecute();
  }

  /**
   * Builds car MYCAR1 from a value map, turns the stored object into a domain object through a
   * TaskQueue and adds it to the cache mapper inside a write action. Any exception recorded by
   * that action is rethrown. Two templates declare their own copies with different keys, so calls
   * from those templates do not reach this one.
   */
  private void createRailCar(IEcn4Context inContext) {
    final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    // G_KEY and P_KEY are both -5001. TABLE_ID 6 and ENTITY_NAME MYCAR1 go with them, and
    // OBJECT_VERSION starts at 0.
    values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

    // CAR_ID repeats the entity name. SLOT "3" and TRACK "4" are strings, not numbers.
    values.put(CarBizMetafield.CAR_ID, "MYCAR1");
    values.put(CarBizMetafield.SLOT, "3");
    values.put(CarBizMetafield.TRACK, "4");

    final XpsObject xpsCar = carFactory.createXpsObject(values);
    // A fresh queue is created for the domain object construction and processed right after it,
    // before the write action adds the car.
    final ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();


    // The car is added from inside a write action's run method. The mapper add with Updater.CACHE
    // therefore happens only when execute() is invoked below.
    final AbstractAction<Void> testAction =
        new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(@NotNull final ActionResult<Void> inResult) {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
    final ActionResult<Void> actionResult = testAction.execute();
    // execute returns an ActionResult. This call turns any exception recorded in that result into
    // a thrown one, so a failed add fails the test here.
    actionResult.throwExceptionIfExists();
    assertNotNull(xpsCar);
  }

  /**
   * Rail load with two work instructions. Truck 724 is made available with TRAL 'Y'. RMG 720 picks
   * the lift job for _containerId and places the container on the truck. It then picks the job
   * again and finally sets the container on MYCAR1.AB1.
   */
  @Test
  public void testRailLoad2WorkInstructionsRMGComplete() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // All scenario steps except prepareTrucks resolve to outer helpers, because this template
        // declares only prepareTrucks and becomeAvailableTruckEquipment.
        createRailCar(context);
        // The outer prepareMoves makes _wi a yard move from 331A04.C to R01-73 and _wi2 an RLOD
        // follow-on to MYCAR1.AB1 in the Rail Queue.
        prepareMoves(inBootstrap, context);
        prepareTrucks(context, "724");
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        // Placing on CHID 724 must follow the lift pick. The outer placeContainerOn724 expects a
        // FORM_TRUCK_LADEN_TO_DEST broadcast to the truck afterwards.
        placeContainerOn724(context);
        pickTruckJobOn720(context);
        // The outer completeRailMoveToRailCar expects FORM_IDLE for 720, a FORM_TRUCK_IDLE
        // broadcast to 724, and the container's slot to read MYCAR1.AB1.
        completeRailMoveToRailCar(context);
      }

      // Same truck set-up loop as the other scenarios, but it calls this template's
      // becomeAvailableTruckEquipment, which sends TRAL 'Y'.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);
        }
      }

      // Differs from the other availability helpers only in TRAL='Y' on the che element.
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
    };

    template.initAndExecute();
  }

    /**
     * Rail load where truck 724 pulls the laden chassis, drives, and parks it at R0173 instead of
     * taking it to the car. The test checks that the ITV assignment completes, that _wi stays
     * marked for fetch, and that the container and chassis sit at R0173 facing EAST. RMG 720 then
     * lifts and completes the rail move.
     */
    @Test(enabled = true)
    public void testRailLoad2WorkInstructionsRMGCompleteWithChassisParkElsewhere() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Here the moves and chassis are prepared before the rail car is created, the
                // reverse of the plain load scenario.
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                createRailCar(context);

                prepareTrucks(context, "724");
                prepareRMG(context);
                //set the yard block types
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                assertReceiveJobOnTruck724(context);

                assertDrive724EmptyToRow(context);

                // The pull is sent from FORM_TRUCK_EMPTY_AT_ORIGIN, the form
                // assertDrive724EmptyToRow leaves the truck in, so the two steps cannot be
                // swapped.
                assert724PullLadenChassisFromDifferentSpot(context);

                assert724DriveLadenChassis(context);

                // Parking happens before the RMG pick, so _wi is completed by completeFirstWI
                // while the container is still at R0173.
                truckParksChassisElsewhere(context);
                pickLiftJobOnRmgChe720(context);
                completeRailMoveToRailCar(context);
            }

            // Overrides the outer prepareMoves for this template. _wi becomes a YARD move from
            // 289A02.A to R01-73 in yard-Admin with MOVE_NUMBER 1.0 and orientation EAST. _wi2
            // becomes an RLOD follow-on to MYCAR1.AB1 in the Rail Queue with orientation ANY.
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                //prepare the yard move and the rail load move
                WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "R01-73", inContext);
                //get Admin Work Queue
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                // LOC_ORIENTATION receives the serial value of EAST. truckParksChassisElsewhere
                // later checks that the parked container reports EAST as its display string.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.LOC_ORIENTATION, LocOrientation.EAST.toSerialValue()), inContext);
                WorkInstruction rmgWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(rmgWorkInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                // The diamond infers HashMap<MetafieldId, Object> from the declared type, so
                // values of mixed types can be put below.
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                // 1l is the long literal 1. Boxed as Long, it is stored under SEQUENCE just like
                // 1L in other scenarios.
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(rmgWorkInstruction, values, inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);

                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                // _wi2's move kind, rail location type, Rail Queue reference and ANY orientation
                // are set in four separate updates after prepareSingleWorkInstruction.
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.LOC_ORIENTATION, LocOrientation.ANY.toSerialValue()), inContext);
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // Prepares the chassis and container as in the load scenario, plus UNIT_COMBO 25 on
            // both the chassis and the container, so the two carry the same combo value.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(
                        ContainerArgoBizMetafield.UNIT_COMBO, 25l), inContext);
                DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(
                        ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(
                        ContainerArgoBizMetafield.UNIT_COMBO, 25l), inContext);
            }

            // The expected XPath requires formId FORM_TRUCK_EMPTY_TO_ORIGIN once _wi is dispatched
            // to 724. This is the form the drive step below sends from.
            private void assertReceiveJobOnTruck724(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
                        Arrays.asList(_wi), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
            }

            // Availability with TRAL 'N'. The reply document only has to be non-null.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Arrival at 289A02.A must produce FORM_TRUCK_EMPTY_AT_ORIGIN and job step
            // AT_ROW_TO_COLLECT_CNTR before the pull is attempted.
            private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Sends action Pull naming container TEST0000001, expecting FORM_TRUCK_LADEN_TO_DEST
            // and job step TO_ROW_TO_DROP_CNTR on truck 724.
            private void assert724PullLadenChassisFromDifferentSpot(IEcn4Context inContext) throws Exception {
                String inputMessage2 = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage2, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // Action B with position UNASSIGNED from FORM_TRUCK_LADEN_TO_DEST must produce
            // FORM_TRUCK_LADEN_AT_DEST. Only the CHE's existence is checked afterwards.
            private void assert724DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String msg2 = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(msg2, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
            }

            // Checks the state before the park: the ITV assignment is INITIAL and _wi is marked
            // for fetch. It then parks at R0173, expecting FORM_TRUCK_IDLE and a COMPLETED
            // assignment. After forcing _wi complete, it checks _wi2's ITV dispatch flag, the
            // R0173 slots and EAST orientation, and that _wi is still marked.
            private void truckParksChassisElsewhere(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                // The ITV assignment is read through _wi's work execution. It must exist and still
                // be INITIAL before the park message is sent.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                //WI should still be marked for Fetch
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertTrue(workInstruction1.isMarkedForFetch());

                final String truckParksChassElsewhereMessage = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";

                // Action Park with PPOS R0173 is sent from FORM_TRUCK_LADEN_AT_DEST, the form
                // assert724DriveLadenChassis left the truck in.
                assertMessageRequestResponseXPath(
                        truckParksChassElsewhereMessage, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

                // Completes _wi through the mapper rather than through a message, so the checks
                // that follow see _wi's execution in stage COMPLETE.
                completeFirstWI(inContext);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);

                WorkExecution workExecution = workInstruction2.getWorkExecution();
                // _wi2's execution must report false for its EC-state ITV dispatch flag after the
                // first move finishes.
                TestCase.assertFalse(workExecution.getEcStateItvDispatch());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("R0173", container.getLocSlot());
                // The orientation is compared through display strings, EAST against the
                // container's orientation enum, not through enum identity.
                TestCase.assertEquals(LocOrientation.EAST.toDisplayString(), container.getLocOrientationEnum().toDisplayString());

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                // The chassis is re-read by its own key and must sit at R0173 too, the slot named
                // in the park message.
                TestCase.assertEquals("R0173", chassis.getLocSlot());

                //the first WI should still be marked for Fetch
                WorkInstruction workInstruction11 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction11);
                TestCase.assertTrue(workInstruction11.isMarkedForFetch());
            }

            // Inside a write action, reloads _wi, sets its work execution's move stage to COMPLETE
            // and writes the execution through the context's work execution mapper.
            private void completeFirstWI(@NotNull IEcn4Context inContext) {
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class, _wi.getKey(), inContext);
                        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                        // The move stage is set with a second argument of true. The change is then
                        // persisted by the mapper update on the next statement.
                        workExecution1.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        workExecutionMapper.update(workExecution1);
                    }
                };
                testAction.execute();
            }

            // Reads _wi's ITV work assignment through its work execution. The assignment must
            // exist and have the given status, INITIAL before the park and COMPLETED after it.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Same flow as the two-instruction rail load, but the chassis is typed first and the truck
     * announces availability with TRAL set to the chassis id TEST0000002 instead of 'Y' or 'N'.
     */
    @Test
    public void testRailLoad2WorkInstructionsRMGCompleteWithChassis()
    {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT )
        {

            @Override
            protected void execute( @NotNull final Ecn4Bootstrap inBootstrap )
                throws Exception
            {

                final IEcn4Context context = inBootstrap.getContext();
                createRailCar( context );
                // Resolves to the outer prepareMoves, since this template declares no prepareMoves
                // of its own.
                prepareMoves( inBootstrap, context );
                prepareChassis(context);
                prepareTrucks( context, "724" );
                prepareRMG( context );
                // The pick, place, repick and completion steps are all outer helpers. The
                // container is lifted onto 724 and then set on MYCAR1.AB1.
                pickLiftJobOnRmgChe720( context );
                placeContainerOn724( context );
                pickTruckJobOn720( context );
                completeRailMoveToRailCar( context );

            }
            /**
             * Turns the given equipment into logged-in, available trucks
             *
             * @param inContext IEcn4Context
             * @param inTruckIDs Truck IDs
             */
            private void prepareTrucks( IEcn4Context inContext, String ... inTruckIDs )
            {
                for ( String eqid : inTruckIDs )
                {

                    // The CHE is looked up by the natural key built from the id, for example
                    // CheNaturalKey.get("724").
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );

                    TestCase.assertNotNull( che );
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal() );
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal() );
                    loginEquipment( eqid, inContext );

                    becomeAvailableTruckEquipment( eqid, inContext );

                }

            }
            /**
             * Function to make Truck be available
             * @param inEqid Equipment Id
             * @param inContext IEcn4Context
             */
            private void becomeAvailableTruckEquipment( @NotNull String inEqid, IEcn4Context inContext ) {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='TEST0000002'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );

            }
            /**
             * Sets the chassis equipment type to a 40' chassis
             *
             * @param inContext IEcn4Context
             */
            private void prepareChassis( IEcn4Context inContext )
            {
                // Only the two type metafields are changed here. The chassis keeps whatever
                // position the seeded data gave it, since no position update follows.
                IPositionable cfr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _chassisId, inContext );
                TestCase.assertNotNull( cfr );
                DomainModelTestUtil.update( cfr, Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ" ),inContext );

                DomainModelTestUtil.update( cfr, Collections.singletonMap( ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf( 'C' ) ),inContext );
            }

        };

        template.initAndExecute();
    }

	/**
	 * Rail load with two containers on two chassis, under the DEFAULT_MULE_TEST configuration.
	 * Truck 150 is sent for TEST0000001 but pulls TEST0000003 from 289A06.A, and the reply must
	 * report the swap. RMG 720 then lifts TEST0000003 onto MYCAR1.AC1.
	 */
	@Test
	public void testRailLoadTruckPullingFromDifferentWheeledSlot() {
		// DEFAULT_MULE_TEST is needed because addEntitiesToDomainModel casts the bootstrap's data
		// source to MuleTestDataSource. Under another data source type that cast throws
		// ClassCastException.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Resolves to this template's createRailCar, keyed 5001 with DIRECTION_FLIPPED
				// set, not to the outer one keyed -5001.
				createRailCar(context);

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);

				// Inserts a cloned container record and a cloned work instruction keyed 50000.
				// This must run before prepareWorkInstructions, which loads _wi4 under that key.
				addEntitiesToDomainModel(inBootstrap);
				prepareChassis(context);
				// Calls the outer instance's prepareRMG explicitly through the qualified this. The
				// RMG login it sends therefore goes through the outer loginEquipment with LOGN
				// 1234, not this template's LOGN 1111 version.
				TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite.this.prepareRMG(context);
				prepareWorkInstructions(context);
				// Resolves to this template's prepareTrucks, which ignores any ids and always
				// prepares truck 150.
				prepareTrucks(context);

				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);

                // These tests check that the truck picks up the chassis from a different wheeled spot.
                assert150PullLadenChassisFromDifferentSpot(context);
                assert150DriveLadenChassis(context);

                //RMG 720 takes the lift job for the second container
                pickLiftJobOnRmgChe720(context);

                //Complete the rail move onto the rail car
                completeRailMoveToRailCar(context);
			}

            // Same construction as the outer createRailCar, but G_KEY and P_KEY are +5001 and
            // DIRECTION_FLIPPED is TRUE. Because it shadows the outer method inside this template,
            // every createRailCar call made here uses these values.
            private void createRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, 5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, 5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                // Only this copy and the one in the parking scenario add DIRECTION_FLIPPED to the
                // car's values; the outer createRailCar omits it.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);
                Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();
                // Add the new car to the cache within a write action
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        // The car bundle and domain object are read from the enclosing method's
                        // locals inside the anonymous action. That requires them to be effectively
                        // final, which they are.
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Dispatches _wi to truck 150, expecting FORM_TRUCK_EMPTY_TO_ORIGIN. The truck's job
            // step must be TO_ROW_TO_COLLECT_CNTR immediately after the dispatch, before any drive
            // message.
            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                // Dispatch and verify receive job on truck 150
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"),
                        Arrays.asList(_wi), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            // Overrides the outer pick helper in this template. 720 picks container TEST0000003,
            // and its current work assignment must then hold exactly one work instruction keyed
            // like _wi3.
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
                WorkAssignment wa = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                TestCase.assertNotNull(wa);
                List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wa, inContext);
                TestCase.assertNotNull(workInstructions);
                // size() is an int widened to long, so the long overload of Assert.assertEquals
                // compares 1L with, for example, 1L when one instruction is held.
                Assert.assertEquals(1L, workInstructions.size());
                WorkInstruction firstWorkInstruction = workInstructions.get(0);
                Assert.assertEquals(firstWorkInstruction.getKey(), _wi3.getKey());
                Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che720);
            }

            // Overrides the outer completion in this template. TEST0000003 is placed at MYCAR1.AC1
            // from truck 150. The test expects FORM_IDLE for 720, a FORM_TRUCK_IDLE broadcast to
            // 150, and _container2Id's slot to read MYCAR1.AC1.
            private void completeRailMoveToRailCar(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='MYCAR1.AC1' CHID='150' JPOS='FWD' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("MYCAR1.AC1", container.getLocSlot());
            }

            // Drives laden from FORM_TRUCK_LADEN_TO_DEST with position UNASSIGNED. The reply must
            // be FORM_TRUCK_LADEN_AT_DEST while the job step is still TO_ROW_TO_DROP_CNTR.
            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                // Drive laden and verify job in truck 150
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            // The truck was dispatched for TEST0000001 but pulls TEST0000003. The reply must
            // contain a displayMsg whose text includes the swap message naming both containers and
            // the yard-Admin queue. A separate status query then confirms the form.
            private void assert150PullLadenChassisFromDifferentSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000003'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // contains(.,...) matches on a substring of the displayMsg text. Any change to
                // that wording, down to the trailing "3 1", breaks this check.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(.,'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]",
                        inContext);
                // The pull reply is checked only for the swap text, so this 2609 query for CHE 150
                // is what confirms the truck reached FORM_TRUCK_LADEN_TO_DEST.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                //Confirm Che has new Job.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            // Arrival at 289A02.A, where the first chassis was placed, must yield
            // FORM_TRUCK_EMPTY_AT_ORIGIN and job step AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to the pickup row
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            // Takes no id list. It prepares only truck 150, through this template's loginEquipment
            // and becomeAvailableTruckEquipment.
            private void prepareTrucks(IEcn4Context inContext) {
				// Prepare Trucks
				String[] eqids = new String[] {"150"};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid),inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				// String.format fills %s with the id. For example, "150" gives <che CHID='150'
				// TRAL='N'>.
				String inputMsg = String.format("" +
						"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='%s' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>", inEqid);

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Shadows the outer loginEquipment for calls made from this template's methods,
			// sending LOGN 1111 instead of 1234. The outer prepareRMG still logs 720 in through
			// the outer version.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = String.format("" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='%s'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>", inEqid);

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}


			// Builds two chassis-and-container pairs. TEST0000002 sits at 289A02.A under
			// TEST0000001, and TEST0000004 sits at 289A06.A under TEST0000003. isChassis() must
			// hold for each chassis after typing. All four units then get line operator MSK.
			private void prepareChassis(IEcn4Context inContext) {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId,inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());
				DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId,inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);

				// TEST0000004 is looked up only after addEntitiesToDomainModel inserted a record
				// whose EQUIPMENT_ID is that same id.
				Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassis2Id,inContext);
				TestCase.assertNotNull(chassis2);
				DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis2.isChassis());
				DomainModelTestUtil.updateContainerPosition(_chassis2Id, "289A06.A", inContext);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id,inContext);
				TestCase.assertNotNull(container2);
				DomainModelTestUtil.update(container2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				DomainModelTestUtil.update(container2.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassis2Id.toString()), inContext);


				// Arrays.asList gives a fixed four-element list, and each key receives the same
				// single-entry update setting LINE_OPERATOR to MSK.
				for(ContainerNaturalKey key : Arrays.asList(_containerId, _chassisId, _container2Id, _chassis2Id)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			// Sets up four instructions. _wi is a yard move from 289A02.A to R01-73, with _wi2 as
			// its RLOD follow-on to MYCAR1.AB1. _wi3 moves TEST0000003 from 289A06.A to R01-75,
			// with _wi4 as its RLOD follow-on to MYCAR1.AC1. Both follow-ons use the Rail Queue,
			// which is flagged Q_IS_BLUE.
			private void prepareWorkInstructions(IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "R01-73", inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// The qualified this refers to the same _containerId field that the unqualified
				// name would reach.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite.this._containerId, inContext);
				assert (container != null);
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
				TestCase.assertNotNull(workQueue2);
				// Q_IS_BLUE is set on the Rail Queue itself, by natural key, before _wi2 and _wi4
				// are put in that queue.
				DomainModelTestUtil.update(workQueue2.getNaturalKey(), Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true),inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
				// The second yard move starts at 289A06.A, where prepareChassis put TEST0000004,
				// and ends at R01-75.
				WorkFlowTestUtil.prepareMove(_container2Id, "289A06.A", _wi3, "R01-75", inContext);
				WorkQueue workQueue3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue3);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue3.getKey()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

				// _wi4 holds 50000, the P_KEY given to the copy inserted by
				// createWorkInstructionDomainObject, so the lookup targets that inserted
				// instruction.
				WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi4.getKey(), inContext);
				TestCase.assertNotNull(workInstruction4);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite.this._container2Id, inContext);
				assert (container2 != null);
				// A separate map, value, gives _wi4 SEQUENCE 1 and MOVE_NUMBER 2.0, bound to the
				// second container's key.
				Map<MetafieldId, Object> value = new HashMap<MetafieldId, Object>();
				value.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container2.getKey());
				value.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container2.getKey());
				value.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				value.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction4, value, inContext);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi4, "MYCAR1.AC1", inContext);
				WorkQueue workQueue4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
				TestCase.assertNotNull(workQueue4);
				DomainModelTestUtil.update(_wi4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_wi4, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
				DomainModelTestUtil.update(_wi4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue4.getKey()), inContext);
			}

			// Container data is inserted before the work instruction. The instruction copy sets
			// CONTAINER_PKEY 1000, the P_KEY given to the container copy.
			private void addEntitiesToDomainModel(Ecn4Bootstrap inEcn4Bootstrap) {
				IEcn4Context context = inEcn4Bootstrap.getContext();
				// The cast succeeds only when the bootstrap's data source is a MuleTestDataSource,
				// as selected by DEFAULT_MULE_TEST above.
				MuleTestDataSource dataSource = (MuleTestDataSource) inEcn4Bootstrap.getDataSource();
				createContainerDomainObject(context, dataSource);
                createWorkInstructionDomainObject(context, dataSource);
			}

            // Copies every value of the existing instruction keyed like _wi3, then overwrites
            // identity fields: G_KEY 0, TABLE_ID 32, P_KEY 50000, name WI and version 0. It links
            // the copy to container P_KEY 1000. A work execution object is built the same way with
            // TABLE_ID 108, and both are inserted through the mock data source.
            private void createWorkInstructionDomainObject(IEcn4Context inContext, MuleTestDataSource inDataSource) {
                IBundle<WorkInstruction> workInstructionIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
                TestCase.assertNotNull(workInstructionIBundle);
                IDomainObjectFactory<WorkInstruction> workInstructionFactory = workInstructionIBundle.getFactory();

                IBundle<WorkExecution> workExecutionIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
                TestCase.assertNotNull(workExecutionIBundle);
                IDomainObjectFactory<WorkExecution> workExecutionFactory = workExecutionIBundle.getFactory();

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -1126586080L, inContext);
                TestCase.assertNotNull(workInstruction1);
                // The HashMap copy constructor takes all entries of getValues(), so the put calls
                // that follow override only the listed keys.
                Map<MetafieldId, Object> workInstructionValues = new HashMap<MetafieldId, Object>(workInstruction1.getValues());
                workInstructionValues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                workInstructionValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 32L);
                workInstructionValues.put(XpsObjectSharedBizMetafield.P_KEY, 50000L);
                workInstructionValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WI");
                workInstructionValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                workInstructionValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                // 1000 matches the P_KEY set on the container copy in createContainerDomainObject,
                // tying the new instruction to that record.
                workInstructionValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 1000L);
                workInstructionValues.put(WorkInstructionBizMetafield.WORK_EXECUTION_GKEY, 0L);
                XpsObject workInstruction = workInstructionFactory.createXpsObject(workInstructionValues);

                // The execution's values start from the instruction's values, not from an
                // execution's. Only G_KEY, TABLE_ID, P_KEY and OBJECT_VERSION are replaced.
                Map<MetafieldId, Object> workExecutionValues = new HashMap<MetafieldId, Object>(workInstruction1.getValues());
                workExecutionValues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                workExecutionValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 108L);
                workExecutionValues.put(XpsObjectSharedBizMetafield.P_KEY, 50000L);
                workExecutionValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                XpsObject workExecution = workExecutionFactory.createXpsObject(workExecutionValues);

                inDataSource.mockInsert(workInstruction);
                inDataSource.mockInsert(workExecution);
                // A short CacheHelper sleep follows the two mock inserts, before the method
                // returns to steps that read these records.
                CacheHelper.sleep(5);
            }

            // Copies _containerId's values into a new record with P_KEY 1000, TABLE_ID 34 and
            // EQUIPMENT_ID TEST0000004. It also builds a separate container position record named
            // MYCAR1.AB1 with TABLE_ID and P_KEY 100. Both records are then inserted.
            private void createContainerDomainObject(IEcn4Context inContext, MuleTestDataSource inDataSource) {
                IBundle<Container> containerIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Container.class);
                TestCase.assertNotNull(containerIBundle);
                IDomainObjectFactory<Container> containerFactory = containerIBundle.getFactory();
                IBundle<ContainerPosition> containerPositionIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                TestCase.assertNotNull(containerPositionIBundle);
                IDomainObjectFactory<ContainerPosition> containerPositionFactory = containerPositionIBundle.getFactory();

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                Map<MetafieldId, Object> container1Values = new HashMap<MetafieldId, Object>(container.getValues());
                container1Values.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                container1Values.put(XpsObjectSharedBizMetafield.TABLE_ID, 34L);
                container1Values.put(XpsObjectSharedBizMetafield.P_KEY, 1000L);
                // TEST0000004 is the string behind _chassis2Id, the key prepareChassis later loads
                // and types as the second chassis.
                container1Values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
                // The copy's CONTAINER_POSITION_GKEY is set to 0, and the position record below is
                // built with G_KEY 0 as well.
                container1Values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 0L);
                container1Values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                XpsObject chassis = containerFactory.createXpsObject(container1Values);

                Map<MetafieldId, Object> positionValues = new HashMap<MetafieldId, Object>();
                positionValues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                positionValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 100L);
                positionValues.put(XpsObjectSharedBizMetafield.P_KEY, 100L);
                positionValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1.AB1");
                positionValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                XpsObject position = containerPositionFactory.createXpsObject(positionValues);

                inDataSource.mockInsert(chassis);
                inDataSource.mockInsert(position);
                CacheHelper.sleep(5);
            }
        };
		template.initAndExecute();
	}

    /**
     * Rail load where truck 724 pulls the laden chassis and parks it at R0173 instead of
     * delivering it. RMG 720 then sees TEST0000001 in its job list, takes it to FORM_DISPATCH and
     * places it on MYCAR1.AB1. The helpers named with 150 all send messages for CHID 724.
     */
    @Test
    public void testRailLoadTruckParkingLadenChassisAndRMGMarkedForFetch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                createRailCar(context);
                prepareChassis(context);
                // prepareRMG runs before prepareWorkInstructions. That method looks up CHE 720 and
                // asserts it is present.
                prepareRMG(context);
                prepareWorkInstructions(context);
                prepareTrucks(context);
                // truck 724 receives its job -> FORM_TRUCK_EMPTY_TO_ORIGIN
                assertReceiveJobOn724(context);
                // 2630/FORM_TRUCK_EMPTY_TO_ORIGIN (action B, position 289A02.A) -> FORM_TRUCK_EMPTY_AT_ORIGIN
                assertDrive150EmptyToRow(context);
                // 2630/FORM_TRUCK_EMPTY_AT_ORIGIN (action Pull, container TEST0000001) -> FORM_TRUCK_LADEN_TO_DEST
                assert150PullLadenChassis(context);
                // 2630/FORM_TRUCK_LADEN_TO_DEST (action B) -> FORM_TRUCK_LADEN_AT_DEST
                assert150DriveLadenChassis(context);
                // 2630/FORM_TRUCK_LADEN_AT_DEST (action Park, container TEST0000001, position R0173) -> FORM_TRUCK_IDLE
                assert150ParkContainerInRTZ(context);
                // 2724/FORM_IDLE -> FORM_JOB_LIST for 720
                progressRMGtoFormJobList(context);
                // 2630/FORM_JOB_LIST -> FORM_DISPATCH for 720
                progressRMGtoFormDispatch(context);
                // Rail load completes
                completeRailMoveToRailCar(context);
            }

            // Shadows the outer createRailCar in this template. Keys are -5001 like the outer
            // version, but DIRECTION_FLIPPED is added as TRUE.
            private void createRailCar(final IEcn4Context inContext) {
                final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                final XpsObject xpsCar = carFactory.createXpsObject(values);

                final ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();

                // add the new car to the cache inside a write action
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Dispatches _wi to 724, expecting FORM_TRUCK_EMPTY_TO_ORIGIN and a job step of
            // TO_ROW_TO_COLLECT_CNTR immediately afterwards.
            private void assertReceiveJobOn724(final IEcn4Context inContext) throws Exception {
                //Truck asks for a job
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("724"),
                        Arrays.asList(_wi),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext
                );
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Waits five seconds, then sends a 2724 request from FORM_IDLE for 720 with an empty
            // joblist element. The reply must be FORM_JOB_LIST with a job whose container EQID is
            // TEST0000001.
            private void progressRMGtoFormJobList(@NotNull final IEcn4Context inContext) throws Exception {
                // TimeUnit.SECONDS.sleep(5) blocks the thread for 5 seconds. An interrupt raises
                // InterruptedException, which the throws Exception clause lets escape.
                TimeUnit.SECONDS.sleep(5);
                final String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']/che/joblist/job/container[@EQID='TEST0000001']",
                        inContext
                );
                final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
            }

            // Action A for TEST0000001 from FORM_JOB_LIST must move 720 to FORM_DISPATCH. This is
            // the form the completion request below names.
            private void progressRMGtoFormDispatch(@NotNull final IEcn4Context inContext) throws Exception {

                final String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext
                );
            }

            // Shadows the outer completion. It is sent from FORM_DISPATCH with no truck CHID on
            // the position, expects FORM_JOB_LIST rather than FORM_IDLE, and checks the
            // container's slot MYCAR1.AB1 directly on the container.
            private void completeRailMoveToRailCar(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001' >" +
                                "      <position PPOS='MYCAR1.AB1'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext
                );

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("MYCAR1.AB1", container.getLocSlot());
            }

            // Parks the laden chassis with TEST0000001 at R0173 from FORM_TRUCK_LADEN_AT_DEST,
            // expecting FORM_TRUCK_IDLE. It then checks the slot, job step IDLE and a COMPLETED
            // ITV assignment, and finally forces _wi's move stage to COMPLETE through the
            // MOVE_STAGE metafield.
            private void assert150ParkContainerInRTZ(final IEcn4Context inContext) throws Exception {
                // _wi2 is loaded and checked only for presence before the park message is sent.
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);

                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='Park' >" +
                                "   <container EQID='TEST0000001'>" +
                                "       <position PPOS='R0173'/>" +
                                "   </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);

                TestCase.assertNotNull(container);
                TestCase.assertEquals("R0173", container.getLocSlot());
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // MOVE_STAGE is written as the XPS ordinal of COMPLETE widened to long. The other
                // parking scenario uses setMoveStageEnum inside a write action instead.
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, ((long) (WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()))), inContext);
            }

            // The assignment is reached through _wi's work execution and must exist with the given
            // status.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }

            // Drives 724 laden with position UNASSIGNED. The reply must be
            // FORM_TRUCK_LADEN_AT_DEST and the job step TO_ROW_TO_DROP_CNTR.
            private void assert150DriveLadenChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B' >" +
                                "       <position PPOS='UNASSIGNED'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The pull for TEST0000001 from FORM_TRUCK_EMPTY_AT_ORIGIN must give
            // FORM_TRUCK_LADEN_TO_DEST and job step TO_ROW_TO_DROP_CNTR on 724.
            private void assert150PullLadenChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='Pull' >" +
                                "    <container EQID='TEST0000001'>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Arrival of 724 at 289A02.A must give FORM_TRUCK_EMPTY_AT_ORIGIN and job step
            // AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {

                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='289A02.A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Prepares only truck 724, from a fixed array. It uses this template's login with LOGN
            // 1111.
            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = {"724"};
                for (String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                final String inputMsg =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Shadows the outer loginEquipment here and sends LOGN 1111. prepareRMG still logs 720
            // in with the outer LOGN 1234.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='" + inEqid + "'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            // Types TEST0000002 as a chassis, with isChassis() required to hold afterwards, and
            // places it at 289A02.A. It then types the container as 4200, links it to the chassis,
            // and gives both units line operator MSK.
            private void prepareChassis(IEcn4Context inContext) {

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());

                DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);

                List<ContainerNaturalKey> samenessKeys = Arrays.asList(_containerId, _chassisId);
                for (ContainerNaturalKey samenessKey : samenessKeys) {
                    DomainModelTestUtil.update(samenessKey, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }

            }


            // _wi is a yard move from 289A02.A to R01-73 in yard-Admin with MOVE_NUMBER 1.0. _wi2
            // is its RLOD follow-on to MYCAR1.AB1 with SEQUENCE 1 and MOVE_NUMBER 2.0. Its
            // QUEUE_REFERENCE is set to workQueue, the yard-Admin queue fetched at the top of this
            // method.
            private void prepareWorkInstructions(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "R01-73", inContext);
                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);

                DomainModelTestUtil.update(workInstruction, values, inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);

                final WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
                TestCase.assertNotNull(workQueue2);

                // CHE 720 is looked up and asserted present here; nothing else in this method uses
                // it.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);

                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Rail discharge with no truck involved. 720 lifts _containerId and places it at R01-72 on
     * TEST0000004, although _wi targets R01-73, where TEST0000002 stands. The test expects _wi to
     * stay PLANNED, the container to sit at R01-72 linked to the second chassis, and _wi2 to
     * become CARRY_READY.
     */
    @Test
    public void testRailDischarge2WorkInstructionsRMGToChassisElsewhere() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                prepareRMG(context);
                pickLiftJobOnRmgChe720(context);

                placeContainerOnChassis(context);
            }

            // Places TEST0000001 at R01-72 on chassis TEST0000004 with JPOS FWD, then checks the
            // move stages of both instructions and the container's slot and chassis.
            private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R01-72' CHASSIS='TEST0000004' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                "</message>";

                final String checkXpathBeforeUpdate = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, checkXpathBeforeUpdate, inContext);

                final WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // PLANNED here contrasts with COMPLETE in the WithChassis scenario, where the
                // placement at R01-73 on TEST0000002 matches the prepared chassis.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                final String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R01-72", position);

                // The CHASSIS metafield must equal _chassis2Id's string form, TEST0000004, the
                // chassis named in the request.
                TestCase.assertEquals(_chassis2Id.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));

                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                WorkExecution workExecution2 = workInstruction2.getWorkExecution();
                final WorkExecutionMoveStage moveStage2 = workExecution2.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage2);

            }

            // _wi discharges _containerId from MYCAR1.AB1 to R01-73 in the Rail Queue with
            // MOVE_NUMBER 1.0. _wi2 follows with SEQUENCE 1, MOVE_NUMBER 2.0 and destination
            // 331A04.C as a YARD move. Finally _wi's queue is switched to yard-Admin.
            private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R01-73", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                // Guava's ImmutableMap.of rejects null values and duplicate keys, so
                // workQueue.getKey() must be non-null here. The explicit type arguments make the
                // three entries one Map<MetafieldId, Object>.
                DomainModelTestUtil.update(_wi, ImmutableMap.<MetafieldId, Object>of(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name(),
                        WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey(),
                        WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d
                ), inContext);

                // Go wi2
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                // One immutable map applies all four container binding values to _wi2 in a single
                // update, rather than through a HashMap.
                DomainModelTestUtil.update(workInstruction, ImmutableMap.<MetafieldId, Object>of(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey(),
                        WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey(),
                        WorkInstructionBizMetafield.SEQUENCE, 1L,
                        WorkInstructionBizMetafield.MOVE_NUMBER, 2.0d
                ), inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);

                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);

                DomainModelTestUtil.update(_wi2, ImmutableMap.<MetafieldId, Object>of(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name(),
                        WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD
                        // no queue
                ), inContext);

                // Put wi1 into the yard queue.
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            }

            // Types TEST0000002 and places it at R01-73. It then creates TEST0000004 at R01-72 and
            // types it the same way, giving the RMG two chassis to choose from.
            private void prepareChassis(final IEcn4Context inContext) {
                // Prepare Chassis
                final IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);

                // Both type metafields go in one ImmutableMap, where the other scenarios use two
                // single-entry updates.
                DomainModelTestUtil.update(chassis, ImmutableMap.<MetafieldId, Object>of(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ",
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'
                ), inContext);

                // place chassis at R01-73
                DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);

                // Prepare chassis 2
                WorkFlowTestUtil.createNewContainer(inContext, 9904L, _chassis2Id, "R01-72");
                // Looked up right after WorkFlowTestUtil.createNewContainer was called with key
                // 9904, _chassis2Id and slot R01-72.
                final IPositionable chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassis2Id, inContext);
                TestCase.assertNotNull(chassis2);

                DomainModelTestUtil.update(chassis2, ImmutableMap.<MetafieldId, Object>of(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ",
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'
                ), inContext);
            }

            // Sends action A for TEST0000001 from FORM_IDLE, expecting FORM_DISPATCH. It then
            // checks inside a read action that 720's current assignment holds one instruction,
            // keyed like _wi.
            private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                final String checkXpathBeforeLift = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, checkXpathBeforeLift, inContext);

                // CHE 720 must now hold only the first work instruction
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        // Runs inside the read action's run method, so the CHE and its assignment
                        // are read within that action.
                        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        final List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        TestCase.assertEquals(1, workInstructions.size());

                        final WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
                    }
                };
                // execute returns the result rather than throwing. throwExceptionIfExists rethrows
                // any assertion error recorded inside run, so a failed check still fails the test.
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

        };
        template.initAndExecute();
    }

    /**
     * Rail Discharge performed with 2 WorkInstructions.
     */
    @Test
    public void testRailDischarge2WorkInstructionsRMGWithChassis() {
        // Discharge with a chassis in place. The moves and chassis are prepared and truck 724 is
        // logged in but never dispatched, because the placement alone is under test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws
                    Exception {
                // GIVEN

                final IEcn4Context context = inBootstrap.getContext();

                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                prepareTrucks(context, "724");
                prepareRMG(context);

                // WHEN
                // job is dispatched
                pickLiftJobOnRmgChe720(context);

                // THEN
                placeContainerOnChassis(context);
            }

            // Places TEST0000001 at R01-73 on TEST0000002, where prepareChassis put that chassis.
            // _wi must be COMPLETE, the container at R01-73, and _wi2 CARRY_READY.
            private void placeContainerOnChassis(IEcn4Context inContext) throws
                    SAXException, IOException, XpathException {
                // Move onto Chassis
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // Here the drop at R01-73 on TEST0000002, the chassis placed at R01-73, leaves _wi
                // COMPLETE. In the R01-72 variant it stays PLANNED.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R01-73", position);

                // the second work instruction is now ready to be carried
                WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction1);
                WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
                WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);


            }

            // The braces only scope locals such as workQueue and container to their block; they do
            // not affect the order in which the updates run.
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                // (1) create a Rail discharge WI assigned to the "Rail Queue"
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R01-73", inContext);

                {
                    WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                    TestCase.assertNotNull(workQueue);
                    DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                    DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                    // 1.d is the double literal 1.0, boxed as Double for MOVE_NUMBER.
                    DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.d), inContext);
                }

                // (2) prepare a second WI for the same container, a yard move in the "yard-Admin" queue
                {
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                    assert(container != null);

                    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.d);
                    DomainModelTestUtil.update(workInstruction, values, inContext);

                    WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);

                    {
                        WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                        TestCase.assertNotNull(workQueue2);
                        DomainModelTestUtil.update(_wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                        DomainModelTestUtil.update(_wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
                        DomainModelTestUtil.update(_wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
                    }

                }
            }

            // Truck set-up loop that uses this template's availability helper with TRAL 'N'.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    // make truck available
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // Same TRAL 'N' availability message as the other discharge scenarios; only a non-null
            // reply is required.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // make truck available
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid+ "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            // Types TEST0000002 and puts it at R01-73, the destination of _wi, so the RMG
            // placement lands on it.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
                DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);
            }


            // Sends action A for TEST0000001 from FORM_IDLE, expecting FORM_DISPATCH. Inside a
            // read action it then requires 720's current assignment to hold exactly _wi.
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                // pick lifting job
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // The check runs as an AbstractReadAction, and its recorded failure is rethrown
                // after execute below.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        TestCase.assertEquals(1, workInstructions.size());

                        // and is the original one
                        WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());

                    }
                };

                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();


            }

        };
        template.initAndExecute();
    }

  /**
   * Discharge of two containers onto one chassis. 720 places TEST0000001 and then TEST0000003 at
   * R0173 on TEST0000002. Truck 724 is dispatched for both follow-ons, pulls them with FWD and AFT
   * positions, and parks at R0170. The two containers and the chassis must all end at R0170.
   */
  @Test
  public void testRailDischarge2WorkInstructionsPlace2ContainersOntoSameChassis() {
    CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // prepareMoves must run first. It creates the instruction keyed 50000 that _wi4 refers to,
        // before prepareSingleContainer updates _wi4.
        prepareMoves(inBootstrap, context);
        // Set unitCombo
        DomainModelTestUtil.update(_containerId, Collections.singletonMap(UNIT_COMBO, (Object) 3L), context);
        DomainModelTestUtil.update(_container2Id, Collections.singletonMap(UNIT_COMBO, (Object) 3L), context);
        DomainModelTestUtil.update(_chassisId, Collections.singletonMap(UNIT_COMBO, (Object) 3L), context);

        // Set the chassis details, including location
        prepareChassis(context);

        // Log in the trucks
        prepareTrucks(context, "724");

        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOnChassis(context);
        pick2ndLiftJobOnRmgChe720(context);
        place2ndContainerOnChassis(context);

        // Follow-on dispatch happens only after both placements, so each follow-on is CARRY_READY
        // when the truck receives it.
        dispatchJobToTruck(context);
        doPullLadenChassis(context);
        // The chassis object is fetched before the park, and its slot is read after the park.
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, context);
        assertNotNull(chassis);
        doParkLadenChassis(context);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, context);
        assertNotNull(container);
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, context);
        assertNotNull(container2);
        // The park at R0170 must have moved both containers and the chassis together to that slot.
        assertEquals("R0170", container.getLocSlot());
        assertEquals("R0170", container2.getLocSlot());
        assertEquals("R0170", chassis.getLocSlot());
      }

      // For one container, creates a discharge from MYCAR1.AB1 to R0173 as RDSC in the Rail Queue
      // with MOVE_NUMBER 1.0 and the given sequence. It then sets up its follow-on as a YARD move
      // to R0170 in yard-Admin, with the same sequence and MOVE_NUMBER 2.0.
      private void prepareSingleContainer(@NotNull ContainerNaturalKey inContainerNaturalKey,
                                          @NotNull IKeyHolder<WorkInstruction> inWI1,
                                          @NotNull IKeyHolder<WorkInstruction> inWI2, long inSequence, IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(inContainerNaturalKey, "MYCAR1.AB1", inWI1, "R0173", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("Rail Queue"), inContext);
        assertNotNull(workQueue);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC
                .name()), inContext);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(QUEUE_REFERENCE, (Object) workQueue.getKey()), inContext);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(MOVE_NUMBER, (Object) 1.0D), inContext);
        // inSequence is a long boxed through the (Object) cast. For example, 2 becomes Long 2 for
        // the second container.
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(SEQUENCE, (Object) inSequence), inContext);

        //Prepare the second WI
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,inWI2.getKey(), inContext);
        assertNotNull(workInstruction);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assert container != null;
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CONTAINER_GKEY, container.getKey());
        values.put(CONTAINER_PKEY, container.getKey());
        values.put(SEQUENCE, inSequence);
        values.put(MOVE_NUMBER, 2.0);
        DomainModelTestUtil.update(workInstruction, values, inContext);

        // Both follow-ons are sent to R0170, the slot the truck later parks at.
        WorkFlowTestUtil.prepareSingleWorkInstruction(inWI2, "R0170", inContext);
        WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("yard-Admin"), inContext);
        assertNotNull(workQueue2);
        DomainModelTestUtil.update(inWI2, Collections.singletonMap(MOVE_KIND, (Object) WorkInstructionMoveKind.YARD.name()), inContext);
        DomainModelTestUtil.update(inWI2, Collections.singletonMap(LOC_TYPE, (Object) AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
        DomainModelTestUtil.update(inWI2, Collections.singletonMap(QUEUE_REFERENCE, (Object) workQueue2.getKey()), inContext);
      }

      // Before preparing the pairs, creates a work execution and a work instruction, both keyed
      // 50000, for the second container in yard-Admin with OBJECT_VERSION 1. It then prepares
      // _containerId with _wi/_wi2 at sequence 1 and _container2Id with _wi3/_wi4 at sequence 2.
      private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
        assert container != null;
        // The execution keyed 50000 is created before the instruction with the same key.
        DomainModelTestUtil.createNewWorkExecution(inContext, 50000L);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("yard-Admin"), inContext);
        assertNotNull(workQueue);
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CONTAINER_GKEY, container.getKey());
        values.put(CONTAINER_PKEY, container.getKey());
        values.put(SEQUENCE, 1L);
        values.put(MOVE_NUMBER, 2.0);
        values.put(QUEUE_REFERENCE, workQueue.getKey());
        values.put(OBJECT_VERSION, 1L);
        DomainModelTestUtil.createNewWorkInstruction(inContext, 50000L, values);

        prepareSingleContainer(_containerId, _wi, _wi2, 1, inContext);
        // The second call reconfigures the instruction keyed 50000 as _wi4, overwriting SEQUENCE 1
        // from the creation above with 2.
        prepareSingleContainer(_container2Id, _wi3, _wi4, 2, inContext);
      }

      // Types TEST0000002 and places it at R0173. The isChassis() check runs on the object fetched
      // before those updates.
      private void prepareChassis(IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(EQUIPMENT_TYPE, (Object) "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(Q_EQUIPMENT_TYPE, (Object) 'C'), inContext);
        DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);
        assertTrue(container.isChassis());
      }

      // The local is named in constant style, but it is an ordinary String built per call, with
      // CHID from the argument and TRAL 'N'.
      private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String CHE_AVAILABLE = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(CHE_AVAILABLE, inContext);
        assertNotNull(outputMessage);
      }

      // Truck set-up loop that calls the outer loginEquipment, since this template declares none.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);
        }
      }

      // First lift: 720 takes TEST0000001, expecting FORM_DISPATCH. Its current assignment must
      // then contain only _wi.
      private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String IDLE_TO_LIFTING_REQUEST = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(IDLE_TO_LIFTING_REQUEST, "/message[@formId='FORM_DISPATCH']", inContext);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Throwable {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                    inContext);
            assertNotNull(che);

            WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
            assertNotNull(workAssignment);

            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
            assertEquals(1, workInstructions.size());

            WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
            Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(),_wi.getKey());
          }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }

      // Places TEST0000001 at R0173 on TEST0000002 with JPOS FWD. _wi must be COMPLETE, the
      // container at R0173 and _wi2 CARRY_READY.
      private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String LIFTING_TO_IDLE_REQUEST = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(LIFTING_TO_IDLE_REQUEST, "/message[@formId='FORM_IDLE']", inContext);


        // first work instruction completed
        WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi.getKey(), inContext);
        assertNotNull(firstWorkInstruction);
        WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

        // container is on slot
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
        assertNotNull(container);
        ContainerPosition containerPosition = container.getContainerPosition();
        String position = containerPosition.getLocSlot();
        assertEquals("container position should have been updated", "R0173", position);

        WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi2.getKey(), inContext);
        assertNotNull(firstWorkInstruction1);
        WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
        WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);
      }

      // Second lift: 720 takes TEST0000003, expecting FORM_DISPATCH. Its current assignment must
      // then contain only _wi3.
      private void pick2ndLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String IDLE_TO_LIFTING_REQUEST = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000003'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(IDLE_TO_LIFTING_REQUEST, "/message[@formId='FORM_DISPATCH']", inContext);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Throwable {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                    inContext);
            assertNotNull(che);

            WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
            assertNotNull(workAssignment);

            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
            assertEquals(1, workInstructions.size());

            WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
            Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(),_wi3.getKey());
          }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }

      // Places TEST0000003 on the same chassis at R0173. _wi3 must be COMPLETE, _container2Id at
      // R0173 and _wi4 CARRY_READY.
      private void place2ndContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String LIFTING_TO_IDLE_REQUEST = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000003'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(LIFTING_TO_IDLE_REQUEST, "/message[@formId='FORM_IDLE']", inContext);


        // first work instruction completed
        WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi3.getKey(), inContext);
        assertNotNull(firstWorkInstruction);
        WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

        // container is on slot
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
        assertNotNull(container);
        ContainerPosition containerPosition = container.getContainerPosition();
        String position = containerPosition.getLocSlot();
        assertEquals("container position should have been updated", "R0173", position);

        WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi4.getKey(), inContext);
        assertNotNull(firstWorkInstruction1);
        WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
        WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);
      }

      // Dispatches both follow-ons, _wi2 and _wi4, to truck 724 with a null chassis argument. The
      // test expects a FORM_TRUCK_EMPTY_TO_ORIGIN broadcast, then two 2609 status queries whose
      // replies contain positions R0173 and R0170.
      private void dispatchJobToTruck(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException,
              XpathException {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Two instructions are dispatched in one call, so the truck carries both containers of the
        // shared chassis as one job.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi2, _wi4), null);
        assertBroadcastMessageReceived(CheNaturalKey.get("724"),
                StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"),
                inContext);

        // Each status query is a separate request with the same message. One must show PPOS R0173
        // and the other PPOS R0170.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>",
                "//position[@PPOS='R0173']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>",
                "//position[@PPOS='R0170']",
                inContext);
      }

      // One pull request names both containers on TEST0000002 at R0173, TEST0000001 at FWD and
      // TEST0000003 at AFT. The reply must be FORM_TRUCK_LADEN_TO_DEST.
      private void doPullLadenChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        final String PULL_CONTAINER = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                "    </container>" +
                "    <container EQID='TEST0000003'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='AFT'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(PULL_CONTAINER, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
      }

      // Raises UNIT_COMBO from 3 to 8 on both containers and the chassis, then sends action Park
      // at R0170 with no formId. The reply must be FORM_TRUCK_IDLE.
      private void doParkLadenChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        DomainModelTestUtil.update(_container2Id, Collections.singletonMap(UNIT_COMBO, (Object) 8L), inContext);
        DomainModelTestUtil.update(_containerId, Collections.singletonMap(UNIT_COMBO, (Object) 8L), inContext);
        DomainModelTestUtil.update(_chassisId, Collections.singletonMap(UNIT_COMBO, (Object) 8L), inContext);

        final String PARK_CHASSIS = "<message type='2630'  MSID='8'>" +
                "  <che CHID='724' action='Park' >" +
                "      <position PPOS='R0170'   />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(PARK_CHASSIS, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
      }
    };
    t.initAndExecute();
  }

    /**
     * Discharge where _wi2 is dispatched to 724 and 724 is then switched to kind AGV. After 720
     * places the container on TEST0000002 at R01-73, _wi is COMPLETE but _wi2 stays PLANNED
     * instead of becoming CARRY_READY.
     */
    @Test
    public void testRailDischarge2WorkInstructionsDontSetCarryReadyIfDispatchedToAGV() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(inBootstrap, context);

                prepareChassis(context);
                prepareTrucks(context, "724");

                prepareRMG(context);
                // The dispatch happens while 724 is still a truck; the kind change comes
                // afterwards.
                dispatch2ndMoveToTruck(context);

                // Only _cheKind changes to AGV; _cheOperatingMode keeps the TRUCK value set in
                // prepareTrucks.
                convertTheTruckToAnAGV(context, "724");

                pickLiftJobOnRmgChe720(context);
                placeContainerOnChassis(context);
            }

            // Writes the AGV ordinal, widened to long, into each named CHE's _cheKind field.
            private void convertTheTruckToAnAGV(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.AGV.ordinal());
                }
            }

            // Dispatches only _wi2 to 724 with a null chassis, through a raw IKeyHolder array
            // wrapped by Arrays.asList.
            private void dispatch2ndMoveToTruck(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(new IKeyHolder[]{_wi2}), null);
            }

            // Same placement as the truck case. The last assertion expects PLANNED for _wi2, where
            // the truck variant expects CARRY_READY.
            private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition containerPosition = container.getContainerPosition();
                String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R01-73", position);

                WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction1);
                WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
                WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage1);
            }

            // _wi discharges from MYCAR1.AB1 to R01-73 in the Rail Queue with MOVE_NUMBER 1.0.
            // _wi2 follows to 331A04.C as a YARD move with SEQUENCE 1 and MOVE_NUMBER 2.0. Finally
            // _wi's queue becomes yard-Admin.
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R01-73", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);


                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(workInstruction, values, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);


                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);

                // This replaces _wi's Rail Queue reference with yard-Admin; _wi2 gets no queue
                // update here.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);


            }

            // Sets 724 to TRUCK kind and mode and logs it in. convertTheTruckToAnAGV later changes
            // only its kind.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // Availability message with TRAL 'N'; only a non-null reply is required.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Types TEST0000002 and places it at R01-73, the slot and chassis named in the later
            // placement.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);
            }


            // Action A for TEST0000001 must give FORM_DISPATCH. A read action then confirms 720
            // holds only _wi.
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);



                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        TestCase.assertEquals(1, workInstructions.size());
                        WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

            }


        };
        template.initAndExecute();
    }

    /**
     * Discharge where truck 724 fetches chassis TEST0000002 from 269A01 and drives to R01. It
     * early-parks the chassis at R0173 before the RMG works. 720 then places the container on it,
     * which must complete _wi and make _wi2 CARRY_READY.
     */
    @Test
    public void testRailDischarge2WorkInstructionsUTRChassisToTz() {
        // The template is never stored in a variable; initAndExecute is called directly on the new
        // instance.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Only block AF gets type 3 in this scenario.
                WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                // An explicit String array is passed to the varargs parameter, which is equivalent
                // to passing "724" alone.
                prepareTrucks(context, new String[]{"724"});
                prepareRMG(context);
                // _wi2 is dispatched with _chassisId named, so the truck is sent first to fetch
                // that trailer.
                dispatchTruckToEarlyParkCassette(context);
                truckPullChassis(context);
                truckArrivesAtRailTZWithChassis(context);
                // sending chassis to ITV parking
                truckEarlyParksChassisInRailTz(context, StringUtils.EMPTY);
                pickLiftJobOnRmgChe720(context);
                placeContainerOnChassis(context);
            }

            // With a blank error, parking at R0173 must give FORM_TRUCK_IDLE and complete _wi2's
            // ITV assignment. It must also clear _wi2's ITV dispatch flag, put the chassis at
            // R0173 and mark _wi for fetch. With a non-blank error, the form must stay
            // FORM_TRUCK_EMPTY_AT_ORIGIN and a displayMsg must contain that text.
            private void truckEarlyParksChassisInRailTz(@NotNull IEcn4Context inContext, String inError) throws SAXException, IOException, XpathException {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // _wi must not be marked for fetch before the park. prepareMoves set its
                // EC_STATE_FETCH to a space.
                TestCase.assertFalse(workInstruction.isMarkedForFetch());
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                // In this branch the same park message is sent twice, once for the form check and
                // once for the display text check.
                if (StringUtils.isNotBlank(inError)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inError + "')]", inContext);
                }
                // isBlank and isNotBlank are complementary, and both treat null as blank. Exactly
                // one branch runs, and StringUtils.EMPTY selects this one.
                if (StringUtils.isBlank(inError)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                    assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
                    WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction1);
                    WorkExecution workExecution = workInstruction1.getWorkExecution();
                    TestCase.assertFalse(workExecution.getEcStateItvDispatch());
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                    TestCase.assertNotNull(container);
                    TestCase.assertEquals("R0173", container.getLocSlot());
                    // Reads the fetch flag from the instruction object loaded before the park
                    // message; the instruction is not reloaded.
                    TestCase.assertTrue(workInstruction.isMarkedForFetch());
                }
            }

            // In this template the ITV assignment is read from _wi2's work execution, since _wi2
            // is the instruction dispatched to the truck.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }

            // Arrival at R01 with action B from FORM_TRUCK_EMPTY_TO_ORIGIN must give
            // FORM_TRUCK_EMPTY_AT_ORIGIN.
            private void truckArrivesAtRailTZWithChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='R01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }

            // Action U with TEST0000002 from FORM_TRUCK_FETCH_TRAILER must produce a che element
            // whose CHASSIS is TEST0000002. Two status queries then require form
            // FORM_TRUCK_EMPTY_TO_ORIGIN and a position R0173.
            private void truckPullChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//position[@PPOS='R0173']", inContext);
            }

            // The dispatch returns the work assignment, which must be non-null, and a
            // FORM_TRUCK_FETCH_TRAILER broadcast must reach 724. Three status queries then expect
            // chassisPos 269A01 on the work, and positions R0173 and 331A04.C. For example, the
            // chassis placed at 269A01.A shows up as chassisPos 269A01.
            private void dispatchTruckToEarlyParkCassette(@NotNull IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi2), _chassisId);
                TestCase.assertNotNull(workAssignment);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//work[@chassisPos='269A01']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//position[@PPOS='R0173']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//position[@PPOS='331A04.C']", inContext);
            }

            // Places TEST0000001 at R0173 on TEST0000002, the slot where the chassis was
            // early-parked. _wi must be COMPLETE, the container at R0173 and _wi2 CARRY_READY.
            private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R0173", position);

                WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction1);
                WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
                WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);
            }

            // _wi discharges from MYCAR1.AB1 to R0173 with EC_STATE_FETCH a space. _wi2 follows to
            // 331A04.C as a YARD move. _wi ends with its queue switched from the Rail Queue to
            // yard-Admin.
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

                // The (Object) cast makes the map's value type Object for the 1.0 move number.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Object) 1.0), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(workInstruction, values, inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    //set che kind to truck
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // The chassis starts at 269A01.A, the row the dispatch reports as chassisPos 269A01.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                DomainModelTestUtil.updateContainerPosition(_chassisId, "269A01.A", inContext);
            }

            /**
             * Pick for a job fetch
             */
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                // The message is one literal, with the same content as the multi-line builds in
                // the other pick helpers.
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        TestCase.assertEquals(1, workInstructions.size());
                        WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

        }.initAndExecute();
    }

	/**
	 * Single discharge move to EC with no follow-on. 720 places the container at R0173 on
	 * TEST0000002. _wi must stay PLANNED and the container must move to R0173. The CHASSIS
	 * metafield must reach TEST0000002 within the polling wait.
	 */
	@Test
	public void testRailDischargeSingleWICompletedToChassisInTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				prepareMoves(inBootstrap, context);
				prepareChassis(context);
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOnChassis(context);

			}

			// Before the request, the container must be at MYCAR1.AB1 and its CHASSIS value must
			// equal the empty string. After the request it is reloaded and checked again.
			private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				TestCase.assertEquals("Container Should be on the rail car", "MYCAR1.AB1", position);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				// The container is fetched again instead of reusing the earlier reference, and its
				// position object is read anew.
				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				containerPosition = container.getContainerPosition();
				position = containerPosition.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R0173", position);

				// Polls the check until it returns true or the wait ends, with arguments 500 and
				// 10000. The result must be true, so the chassis link may appear some time after
				// the reply.
				boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						// Each poll reloads the container by natural key, so every check reads the
						// cache's current value.
						Container containerTest = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
						TestCase.assertNotNull(containerTest);
						return "TEST0000002".equals(containerTest.getValue(ContainerArgoBizMetafield.CHASSIS));
					}
				}, 500L, 10000L);
				TestCase.assertTrue(success);
			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				// EC is given as the destination of _wi, and no second instruction is prepared in
				// this scenario.
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "EC", inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
			}

			// Types TEST0000002 and places it at R0173, the slot named in the placement request.
			private void prepareChassis(IEcn4Context inContext) {
				IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.updateContainerPosition(_chassisId, "R0173", inContext);
			}

			// Action A for TEST0000001 must give FORM_DISPATCH, and 720 must then hold only _wi.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);
						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());
						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}


	/**
	 * Same set-up as the completed variant, but 720 sends action D, a position-only request with
	 * no container element. _wi stays PLANNED, and the container is found at R01-73 with CHASSIS
	 * TEST0000002 without any polling.
	 */
	@Test
	public void testRailDischargeSingleWIDropToChassisInTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				prepareMoves(inBootstrap, context);
				prepareChassis(context);
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				dropContainerOnChassis(context);

			}

			// Checks the car slot and the empty CHASSIS value first. It then drops at R01-73 on
			// TEST0000002 and expects FORM_IDLE, _wi PLANNED, and the new slot and chassis link.
			private void dropContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				TestCase.assertEquals("Container Should be on the rail car", "MYCAR1.AB1", position);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				containerPosition = container.getContainerPosition();
				position = containerPosition.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position);
				// Unlike the C-action variant, the chassis link is asserted straight away rather
				// than through waitForEvent.
				TestCase.assertEquals("TEST0000002", container.getValue(ContainerArgoBizMetafield.CHASSIS));
			}

			// Single RDSC move from MYCAR1.AB1 to EC in the Rail Queue, with MOVE_NUMBER 1.0 and
			// EC_STATE_FETCH a space.
			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "EC", inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
			}

			// TEST0000002 is placed at R0173 while the drop names R01-73.
			private void prepareChassis(IEcn4Context inContext) {
				IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.updateContainerPosition(_chassisId, "R0173", inContext);
			}

			// Action A for TEST0000001 must give FORM_DISPATCH, and 720 must then hold only _wi.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);
						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());
						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}


	/**
	 * Step 1 , We prepare the WI's representing the job list on the RMG
	 * Step 2 , We pick the job on the RMG.
	 * Step 3 , We then drop the container onto a chassis.
	 * Step 4 , We dispatch a truck to the follow-on move.
	 * Step 5 , We validate that the dropped job no longer shows up in the RMG joblist.
	 */
	@Test
	public void testRailDischargeSingleWIDropToChassisInTZJobRemovedFromRMGJobList() {
		// The scenario is run directly on the new template instance, without storing it in a
		// variable.
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				prepareMoves(inBootstrap, context);
				prepareChassis(context);
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				dropContainerOnChassis(context);
				// Trucks are prepared only after the drop, so truck 724 joins once the container
				// is already on the chassis.
				prepareTrucks(context, "724");
				// Passes _wi3 and the expected form name. The helper itself dispatches _wi3
				// directly and uses only the form argument.
				dispatchTruckToFollowOnMove(inBootstrap, _wi3, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
				assertRMGJobList(context);
			}

			private void dropContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				TestCase.assertEquals("Container Should be on the rail car", "MYCAR1.AB1", position);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				//Call Drop off action
				String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='D'>      " +
						"<position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container1);
				ContainerPosition containerPosition1 = container1.getContainerPosition();
				String position1 = containerPosition1.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position1);
				TestCase.assertEquals("TEST0000002", container1.getValue(ContainerArgoBizMetafield.CHASSIS));
			}

			// Marks _wi2's work execution with SET_BYPASS before anything else. _wi is then a Rail
			// Queue RDSC from MYCAR1.AB1 to R0173, and _wi3 becomes its yard follow-on to 331A04.C
			// in yard-Admin.
			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				//Preparing a bypassed WI.
				WorkInstruction workInstructionToBypass = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				WorkExecution workExecutionToBypass = workInstructionToBypass.getWorkExecution();
				// SET_BYPASS is written as Boolean true through an Object-typed singleton map.
				DomainModelTestUtil.update(workExecutionToBypass, Collections.singletonMap(WorkExecutionBizMetafield.SET_BYPASS, (Object) true), inContext);

				//Prepare the rail car Move
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);
				//Check to make sure the WQ that was created to hold wi is valid.
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);

				// We need a rail discharge move
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				assert container != null;

				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				// 2d is the double literal 2.0, the same move number the other follow-ons receive.
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
				DomainModelTestUtil.update(workInstruction, values, inContext);
				//Prepare the follow-on WorkInstruction.
				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi3, "331A04.C", inContext);

				//Here we prepare wi3 as a YARD move.
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			// Types TEST0000002 and places it at R0173 before the drop names it as the chassis.
			private void prepareChassis(IEcn4Context inContext) {

				IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

				DomainModelTestUtil.updateContainerPosition(_chassisId, "R0173", inContext);
			}

			// Action A for TEST0000001 must give FORM_DISPATCH, and 720 must then hold only _wi.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {

				// Pick Job
        		String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


				//Verify wi is assigned to CHE
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);
						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());
						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			// Truck set-up loop that uses the outer loginEquipment and this template's TRAL 'N'
			// availability.
			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
				for (String eqid : inTruckIDs) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					//Change che to a Truck Transfer before logging in.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			// The message is split across three concatenated literals but has the same content as
			// the other TRAL 'N' availability messages.
			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid + "' TRAL='N'>    " +
						"<user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    " +
						"</user>  </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

			}

			// Dispatches _wi3 to 724, naming _containerId as the third argument. It expects a
			// FORM_TRUCK_EMPTY_TO_ORIGIN broadcast, then two status queries: one whose form equals
			// inFormExpected and one whose reply contains container TEST0000001.
			private void dispatchTruckToFollowOnMove(Ecn4Bootstrap inBootstrap, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inFormExpected,
			                                         @NotNull IEcn4Context inContext) throws Exception {


				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(new IKeyHolder[]{_wi3}), _containerId);
				TestCase.assertNotNull(workAssignment);

				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				// The expected form is concatenated into the XPath. For example,
				// FORM_TRUCK_EMPTY_TO_ORIGIN gives /message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN'].
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000001']", inContext);


			}

			// A 2724 request for 720 with joblist fromEQID TEST0000001 and size 1 must produce
			// FORM_JOB_LIST. A following status query must show a joblist with totalCnt 0, so the
			// dropped job is no longer listed.
			private void assertRMGJobList(IEcn4Context inContext) throws Exception {
				// DO THE RMG SCAN
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);
			}

		}.initAndExecute();
	}

	@Test(enabled = false)
	public void notAtestRailDischarge3WorkInstructionsUTRChassisToTz() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				// _wi2 is bound to _container2Id in prepareDischargeMoves, and _wi3 gets the same
				// container in preparePrePosMove.
				prepareDischargeMoves(inBootstrap, context);
				prepareChassis(context);
				// The pre-positioning move _wi3 is set up after the chassis, with TEST0000003
				// already typed as a chassis at 269A01.A.
				preparePrePosMove(context);
				prepareTrucks(context, "724");
				prepareRMG(context);
				dispatchTruckToPrePosMove(context);
				doDriveEmptyToRow(context);
				truckPullChassis(context);
				truckArrivesAtRailTZWithChassis(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOnChassis(context);
			}


			// Reads the ITV assignment through _wi3's work execution, the instruction dispatched
			// to the truck in this scenario.
			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				TestCase.assertNotNull(workAssignment);
				TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			// Action B at R01 is sent from FORM_TRUCK_LADEN_TO_DEST and must give
			// FORM_TRUCK_LADEN_AT_DEST.
			private void truckArrivesAtRailTZWithChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "" +
								 "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
								 "  <che CHID='724' action='B'>" +
								 "    <position PPOS='R01'/>" +
								 "  </che>" +
								 "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

			}

			// Action U with chassis TEST0000002 from FORM_TRUCK_EMPTY_AT_ORIGIN must give
			// FORM_TRUCK_LADEN_TO_DEST. A status query must then show position R0173.
			private void truckPullChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "" +
								 "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								 "  <che CHID='724' action='U'>" +
								 "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
								 "  </che>" +
								 "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='R0173']", inContext);
			}

			// Dispatches _wi3 to 724 with _container2Id as the third argument, expecting a
			// FORM_TRUCK_EMPTY_TO_ORIGIN broadcast. Status queries must show positions R0173 and
			// 269A01 and a position flagged pullable Y.
			private void dispatchTruckToPrePosMove(@NotNull IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi3), _container2Id);
				TestCase.assertNotNull(workAssignment);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='R0173']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='269A01']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@pullable='Y']", inContext);
			}

			// Arrival at 269A01 must give FORM_TRUCK_EMPTY_AT_ORIGIN before the chassis pull.
			private void doDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
								  "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								  "  <che CHID='724' action='B'>" +
								  "    <position PPOS='269A01'/>" +
								  "  </che>" +
								  "</message>";


				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

			}

			// After 720 places TEST0000001 at R01-73 on TEST0000002, the test expects _wi and _wi3
			// to be COMPLETE and _wi3's ITV assignment COMPLETED. It also expects _wi2 to be
			// CARRY_UNDERWAY with an ITV assignment bound to a CHE, a FORM_TRUCK_LADEN_TO_DEST
			// broadcast to 724, and a status query showing 269A01.
			private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' MSID='8'>" +
										"  <che CHID='720' action='C'>" +
										"    <container EQID='TEST0000001'>" +
										"      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
										"    </container>" +
										"  </che>" +
										"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);
				// The slot check reads _container2Id, not _containerId, although TEST0000001 is
				// the container named in the request.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position);
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
				WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction1);
				WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
				WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage1);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				TestCase.assertNotNull(container1);
				ContainerPosition containerPosition1 = container1.getContainerPosition();
				String position1 = containerPosition1.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position1);

				WorkInstruction firstWorkInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction2);
				WorkExecution workExecution2 = firstWorkInstruction2.getWorkExecution();
				WorkExecutionMoveStage moveStage2 = workExecution2.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage2);
				WorkAssignment workAssignment = workExecution2.getItvWorkAssignment();
				TestCase.assertNotNull(workAssignment);
				Che utr = workAssignment.getChe();
				TestCase.assertNotNull(utr);
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='269A01']", inContext);

			}


			// _wi discharges _containerId from MYCAR1.AB1 to R0173 with EC_STATE_FETCH a space.
			// _wi2 is bound to _container2Id as a YARD move to 331A04.C, and _wi ends in the
			// yard-Admin queue.
			private void prepareDischargeMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				assert container != null;
				final Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}


			// Binds _wi3 to _container2Id with SEQUENCE 1 and MOVE_NUMBER 1.0, gives it
			// destination R0173, and makes it a YARD move in yard-Admin.
			private void preparePrePosMove(IEcn4Context inContext) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				assert container != null;
				final Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi3, "R0173", inContext);

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
				for (String eqid : inTruckIDs) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "" +
										"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
										"  <che CHID='" + inEqid + "' TRAL='N'>" +
										"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
										"      <pool name='UNASSIGNED'/>" +
										"    </user>" +
										"  </che>" +
										"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			// In this template _container2Id, not _chassisId, is typed as a chassis. isChassis()
			// must hold afterwards, and the unit is placed at 269A01.A.
			private void prepareChassis(IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());
				DomainModelTestUtil.updateContainerPosition(_container2Id, "269A01.A", inContext);
			}

			// Action A for TEST0000001 must give FORM_DISPATCH, and 720 must then hold only _wi.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
								  "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
				{
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);

						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());

						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}
  /**
   * 720 completes with action C, placing TEST0000001 at MYCAR1.AB1 from truck 724 at JPOS FWD. The
   * test expects FORM_IDLE for 720, a FORM_TRUCK_IDLE broadcast to 724, and the slot MYCAR1.AB1
   * read through the container's position object.
   */
  private void completeRailMoveToRailCar(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='C'>" +
      "    <container EQID='TEST0000001'>" +
      "      <position PPOS='MYCAR1.AB1' CHID='724' JPOS='FWD'/>" +
      "    </container>" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);

    // container now at the MYCAR1.AB1 slot
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
    assertNotNull(container);
    assertEquals("MYCAR1.AB1", container.getContainerPosition().getLocSlot());
  }

  /**
   * PPOS NO_SLOT with CHID 724 puts the container onto the truck. 720 must return to FORM_IDLE, a
   * FORM_TRUCK_LADEN_TO_DEST broadcast must reach 724, and 724's job step must be
   * TO_ROW_TO_DROP_CNTR.
   */
  private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='C'>" +
      "    <container EQID='TEST0000001'>" +
      "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
      "    </container>" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  /**
   * Sends the same A-action request as pickTruckJobOn720 but checks only for FORM_DISPATCH,
   * without inspecting 720's work assignment.
   */
  private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='A'>" +
      "    <container EQID='TEST0000001'/>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
  }

  /**
   * Repeats the A-action request for TEST0000001. 720 must then have a current assignment holding
   * exactly one instruction, whose key holder's key equals _wi's.
   */
  private void pickTruckJobOn720(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='A'>" +
      "    <container EQID='TEST0000001'/>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(liftChe);
    WorkAssignment wa = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_720_NK, inContext);
    assertNotNull(wa);
    List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wa, inContext);
    assertNotNull(workInstructions);
    // The int size is widened to long for Assert.assertEquals(long, long). For example, one held
    // instruction compares 1L with 1L.
    Assert.assertEquals(1L, workInstructions.size());
    WorkInstruction firstWorkInstruction =  workInstructions.get(0);
    // The key is taken through getKeyHolder() before comparing with _wi.getKey(), rather than
    // through getKey() on the instruction.
    IKeyHolder<WorkInstruction> firstWIKey = firstWorkInstruction.getKeyHolder();
    Assert.assertEquals(firstWIKey.getKey(), _wi.getKey());
  }

  /**
   * Turns 720 into an RMG with operating mode REQUIRE_HANDLER, clears _powRef to null and sets
   * _pow to 0. It then logs 720 in and makes it available, using its short name as the CHID.
   */
  private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(liftChe);

    // Override the test environment's CHE settings.
    Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
    Ecn4Util.setValue(liftChe, "_powRef", null);
    Ecn4Util.setValue(liftChe, "_pow", 0L);

    // getShortName() supplies the CHID for both requests, so the login and availability messages
    // address the same CHE that was just updated.
    loginRMG(inContext, liftChe.getShortName());
    becomeAvailableRMG(inContext, liftChe.getShortName());
  }

  /**
   * Called from the outer class, so loginEquipment here always resolves to the outer version with
   * LOGN 1234, even when a template declares its own.
   */
  private void loginRMG(@NotNull IEcn4Context inContext, String inCheId) {
    loginEquipment(inCheId, inContext);
  }

  /**
   * Uses formId FORM_UNAVAILABLE with no TRAL attribute, where the truck helpers use
   * FORM_TRUCK_UNAVAILABLE with a TRAL value.
   */
  private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
    final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +   // client-specified message id
      "  <che CHID='" + inCheId + "'>" +
      "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Sends formId FORM_LOGIN with user AVAL 'L', LOGN 1234 and pool UNASSIGNED for the given CHID.
   * Only a non-null reply is required.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +   // client-specified message id
      "  <che CHID='" + inEqid + "'>" +
      "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * _wi becomes a yard move of _containerId from 331A04.C to R01-73 in yard-Admin with MOVE_NUMBER
   * 1.0. _wi2 is bound to the same container with SEQUENCE 1 and MOVE_NUMBER 2.0 and sent to
   * MYCAR1.AB1.
   */
  private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
    WorkFlowTestUtil.prepareMove(_containerId, "331A04.C", _wi, "R01-73", inContext);

    WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
      WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
    assertNotNull(workQueue);
    DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()),
      inContext);
    DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
    DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), inContext);


    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
    assertNotNull(workInstruction);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
    assert container != null;
    Map<MetafieldId, Object> values = new HashMap<>();
    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0D);
    DomainModelTestUtil.update(workInstruction, values, inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);

    // Set move kind to RAIL Load On Deck.
    WorkQueue workQueue2 =
      DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
    assertNotNull(workQueue2);
    // _wi2's move kind, rail location type and Rail Queue reference are applied in three separate
    // updates after prepareSingleWorkInstruction sets its destination.
    DomainModelTestUtil.update(_wi2,
      Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

    DomainModelTestUtil.update(_wi2,
      Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE,
        AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

    DomainModelTestUtil.update(_wi2,
      Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
  }
}
