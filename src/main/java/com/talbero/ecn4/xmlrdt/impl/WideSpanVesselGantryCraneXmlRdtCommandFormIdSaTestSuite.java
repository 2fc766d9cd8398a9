/*
 * Drives end-to-end XML RDT conversations for CHE 720 after its kind is forced to WSVGC. The
 * scenarios are a yard move, a rehandle on a vessel, vessel load, discharge and shob moves, and
 * hand-offs to a truck or a straddle carrier. Each test builds an anonymous CacheTemplate whose
 * execute method seeds or rewrites domain objects, then sends XML request strings in a fixed
 * order. Each reply is checked with an XPath and with the CHE's EC state, work instruction or
 * container position read back from the context. The order matters because each request names the
 * form the previous reply left the CHE on: login, become available, job list, dispatch, then lift,
 * drop or complete. Class-level helpers hold the shared login and availability steps, and final
 * fields carry the container natural keys and work instruction key holders that the tests and
 * prepareVesselLoadDischarge all address.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * Runs one yard move end to end while recording EC events: login, logout, login, available,
     * unavailable, available, job list, dispatch and complete. The job list request adds no event,
     * so these nine steps yield the eight events checked at the end, in the same order they were
     * sent.
     */
    @Test
    public void testWideSpanVesselGantryCraneYardMoveWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Seeds CHE 720 as a WSVGC in the UNASSIGNED pool, with a manual point of work and a
            // prepared move for container TEST0000001. It then attaches an event listener before
            // the first message is sent, so that the first login is among the recorded events.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Every lookup, update and message in this test goes through this one context, so
                // the state one step leaves behind is what the next step reads.
                final IEcn4Context context = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                // Writes the WSVGC ordinal into the CHE's _cheKind field as a long.
                // assertBecomeAvailable later requires equipType='WSVGC' in a reply for CHE 720,
                // so that check fails if this step is dropped.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                // Prepares work instruction 1 to move container TEST0000001 out of yard slot
                // 331A04.C. The job list checks in the other tests show the second argument
                // becoming the job's from position and the fourth argument, here 303A14.A, its
                // destination.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pool);
                // Assigns the UNASSIGNED pool by key, which matches the pool name='UNASSIGNED'
                // element that every login and availability message for CHE 720 sends.
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pointOfWork);
                // Stores MANUAL in the point of work's dispatch mode as a Long ordinal. Every
                // dispatch step below then picks its job by EQID with action='A' from
                // FORM_JOB_LIST.
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                // Creates a CHE zone in the context. Only this test and the rehandle test do so,
                // and neither of them stores a point of work key on the CHE, unlike the vessel
                // tests.
                DomainModelTestUtil.createNewCheZone(context);

                // Builds the EC event listener with a null first argument. Attaching it here,
                // before assertLogin, is what places that login's LGON event at index 0.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();
                //Login
                assertLogin(context);
                //Log out
                assertLogOut(context);
                //Login
                assertLogin(context);
                //make available
                assertBecomeAvailable(context);
                // make unavailable
                assertBecomeUnAvailable(context);
                //make available
                assertBecomeAvailable(context);
                // expect job list container seq. 1
                assertJobList(context);
                // dispatch first move
                assertDispatchJob(context);
                //complete the move
                assertCompleteJob(context);

                // Waits through Ecn4Util.waitForEvent, passing this check and the limits 100 and
                // 1000, instead of reading the list right after the last reply. The returned flag
                // records whether the check ever passed.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        // Uses exact equality, so the wait succeeds only when exactly eight events
                        // are present at a check. A ninth event recorded before a check runs keeps
                        // the check false.
                        return events.size() == 8;
                    }
                }, 100, 1000);

                // Fails with the message EcEventsSize if the count never reached eight. Because
                // this runs before any index below is read, a short list reports this message
                // rather than an IndexOutOfBoundsException.
                assertTrue("EcEventsSize", eventsSet);

                // Detaches before the list is read, so the eight positions are compared against a
                // list that no further event is added to.
                listener.detach();

                // The expected order follows the calls above one to one, skipping the job list.
                // assertLogin gives LGON, assertLogOut gives LGOF and the second login gives LGON.
                // The two become-available calls give AVAL on either side of the UNAV from the
                // unavailable call. assertDispatchJob gives DSPT and assertCompleteJob gives CMPL.
                ArrayList<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                assertEquals("LGON", event1.getTypeDescription());
                EcEvent event2 = events.get(1);
                assertEquals("LGOF", event2.getTypeDescription());
                EcEvent event3 = events.get(2);
                assertEquals("LGON", event3.getTypeDescription());
                EcEvent event4 = events.get(3);
                assertEquals("AVAL", event4.getTypeDescription());
                EcEvent event5 = events.get(4);
                assertEquals("UNAV", event5.getTypeDescription());
                EcEvent event6 = events.get(5);
                assertEquals("AVAL", event6.getTypeDescription());
                EcEvent event7 = events.get(6);
                assertEquals("DSPT", event7.getTypeDescription());
                EcEvent event8 = events.get(7);
                assertEquals("CMPL", event8.getTypeDescription());
            }

            // Sends the job list request from FORM_IDLE for CHE 720 with an empty joblist element
            // and expects the reply to switch to FORM_JOB_LIST. The EC state is then read back to
            // show that opening the list leaves the job step at IDLE and the status at WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                // The XPath checks only the formId attribute of the root message element, so the
                // jobs in the list are not inspected by this helper.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // The CHE is looked up again by natural key after the exchange, so the EC state
                // read here is the state after the request was processed.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Picks TEST0000001 from the job list with action='A'. The reply must be
            // FORM_DISPATCH, and the CHE's job step must move from IDLE to LADEN_TO_ROW while its
            // status stays WORKING.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Confirms that the container named in the request exists in the context before
                // sending. A missing seed row then fails on a null check rather than as an
                // unexpected form.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Completes the dispatched move with action='C' from FORM_DISPATCH. Three checks
            // follow: the reply returns to FORM_JOB_LIST, a separate type 2609 request shows
            // totalCnt='0', and the job step is back at IDLE with status WORKING.
            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // A type 2609 request carries only the CHE id. The tests send it after a step to
                // get a further reply for the same CHE and assert on that reply, here the joblist
                // element's totalCnt attribute.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='0']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }

    /**
     * Moves a container that is already on the vessel to another slot of the same vessel, using
     * action='M'. The CHE status changes to REHANDLING while the job step stays IDLE, and
     * completing the rehandle returns the status to WORKING with the container's slot updated.
     */
    @Test
    public void testWideSpanVesselGantryCraneRehandleContainerOnVesselWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Seeds container TEST0000004 on vessel TESTVSL at slot 050682. It then sets up the
            // pool, the point of work mode and the CHE zone as the yard move test does, without an
            // event listener or a prepared move.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());

                //prepare container 4 for re-handling
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // The position row created below gets gkey 9998. The container is linked to it
                // through CONTAINER_POSITION_GKEY with the same 9998, which is what puts
                // TEST0000004 on TESTVSL. LOC_TYPE is stored as the Character 'V', which the
                // completion step later reads back through charValue.
                values.put(ContainerPositionBizMetafield.LOC_SLOT, "050682");
                values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                // The position is created before the container, so the gkey that the container
                // names already exists when the container is added.
                DomainModelTestUtil.createNewContainerPosition(context, 9998L, values);
                Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
                values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
                values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
                // The container is created under key 9998 as well, the same number as its position
                // row; its EQUIPMENT_ID TEST0000004 is what the rehandle messages put in their
                // EQID attributes.
                DomainModelTestUtil.createNewContainer(context, 9998L, values1);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                // From here the rehandle test runs login, available, job list, rehandle and
                // completion, with no logout or unavailable step in between.
                DomainModelTestUtil.createNewCheZone(context);
                //Login
                assertLogin(context);
                //make available
                assertBecomeAvailable(context);
                // expect job list container seq. 1
                assertJobList(context);
                // re-handle container 4
                assertRehandle(context);
                //complete re-handle
                assertCompleteRehandle(context);
            }

            // Runs the same job list exchange as the yard move test: FORM_IDLE to FORM_JOB_LIST,
            // with the EC state left at IDLE and WORKING. The rehandle request that follows is
            // therefore sent from FORM_JOB_LIST.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Asks for a rehandle of TEST0000004 with action='M' from FORM_JOB_LIST and expects
            // FORM_REHANDLE. A type 2609 request must then show TEST0000004 under work/job. The EC
            // state must read job step IDLE with status REHANDLING, whereas a normal dispatch
            // moves the step to LADEN_TO_ROW.
            private void assertRehandle(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='M'>" +
                        "    <container EQID='TEST0000004'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext);

                // Confirms that the rehandled container became the CHE's current work, by matching
                // it under /message/che/work/job rather than in the job list.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000004']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());

            }

            // Completes the rehandle by naming the new slot 030484 in a position element under the
            // container. Afterwards the job list must be empty and the status back at WORKING.
            // TEST0000004 must still be on TESTVSL with type 'V', but its slot must have changed
            // from the seeded 050682 to 030484.
            private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000004'>" +
                        "      <position PPOS='030484'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // totalCnt='0' shows that the rehandle left nothing in the job list, because this
                // test prepared no other move.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='0']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Reads the container again by natural key, so the location checks see the values
                // after the completion was processed.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), inContext);
                assertNotNull(container);
                assertEquals("TESTVSL", container.getLocId());
                // getLocType is unboxed with charValue before it is compared with the char 'V'. A
                // null location type would throw a NullPointerException at this call instead of
                // failing the assertion.
                assertEquals('V', container.getLocType().charValue());
                assertEquals("030484", container.getLocSlot());

            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }

    public void testWideSpanVesselGantryCraneVesselMovesWithTrckWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // prepareMove first sets the move for TEST0000001 to 303A16.A.
            // prepareVesselLoadDischarge then turns that work instruction into a LOAD to TESTVSL,
            // which gives the destination TESTVSL-303A16.A asserted at dispatch. The truck is set
            // up and made available before the force lift, which is addressed to CHE 150.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //prepare move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                //make a vessel load
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);
                // CHE 720 is fetched after the vessel preparation but before its kind is set; the
                // kind is written further down, still before the first login.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //make che use manual mode.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //set a Truck
                prepareTruck(context);
                //Login
                assertLogin(context);
                //make available
                assertBecomeAvailable(context);
                //place container on truck
                placeContainer1OnTruckViaForceLift(context);
                // expect job list container seq. 1
                assertJobList(context);
                //dispatch load move
                assertDispatchLoadJob(context);
                //complete load move
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");
                // The shared parameter ECPRM1 is set to the VS_LOAD literal '1' just before this
                // call, after the dispatch. Only the completion therefore runs with that value in
                // place, and the earlier steps see whatever value was already set.
                assertCompleteLoadJob(context);
            }

            // Puts TEST0000001 on truck 150 by sending a ForceLiftRequest Bento node straight to a
            // ForceLiftRequestProcessor, outside the XML message path. The request names the truck
            // by natural key and by numeric id, the work instruction by primary key as a string,
            // and the slot on the truck as CTR.
            private void placeContainer1OnTruckViaForceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, inContext);
                assertNotNull(che);
                BentoNode requestNode = new BentoNode(
                        FORCE_LIFT_REQUEST);
                requestNode.addString(CHE_NATURAL_KEY, CHE_150_NK.value());
                // shortValue narrows the CHE key to 16 bits. A key above 32767 would wrap to a
                // different, negative number, so this step needs CHE 150's seeded key to fit in a
                // short.
                requestNode.addShort(CHE_ID, che.getKey().shortValue());
                requestNode.addString(WI_PKEY,
                        _workInstructionKeyHolder1.getKey().toString());
                requestNode.addString(CONTAINER_POSITION, "CTR");
                IBentoRequestProcessor bentoRequestProcessor =
                        new ForceLiftRequestProcessor(inContext);
                // Wraps the node with BentoNodeEnvelope.fromMessage and the number 5, processes it
                // and unwraps the reply with getMessage. The reply node must be named
                // ForceLiftResponse before its content is checked for success through
                // BentoMessageAssert.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(
                        requestNode, 5)).getMessage();
                assertEquals(FORCE_LIFT_RESPONSE, responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Turns CHE 150 into a truck by setting both its kind and its operating mode to TRUCK
            // ordinals, then logs it in and makes it available with TRAL='Y'. The force lift that
            // follows is addressed to this truck.
            private void prepareTruck(@NotNull IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, inContext);
                assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                loginEquipment(CHE_150_NK.toString(), inContext);
                becomeAvailableTruckEquipmentChassisAttached(CHE_150_NK.toString(), inContext);
            }

            // Logs the given equipment in from FORM_LOGIN with login 1234 in pool UNASSIGNED. Only
            // the presence of a reply document is asserted, so a reply on an unexpected form still
            // passes.
            private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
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

            // Makes the truck available from FORM_TRUCK_UNAVAILABLE with TRAL='Y' on the che
            // element. As with the login, only a non-null reply is required.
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

            // Unlike the other job list helpers, this request carries no formId, yet the reply
            // must still be FORM_JOB_LIST. The type 2609 request then requires a position element
            // of type 'to' that has no transport attribute.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@type='to'][not(@transport)]",
                        inContext);
            }

            // Dispatches the load of TEST0000001 and checks the result piece by piece with
            // separate type 2609 requests. It looks for the container and for a from position with
            // PPOS '150', the id of the truck the force lift used. It also looks for the
            // destination TESTVSL-303A16.A, built from the vessel id, a hyphen and the slot.
            private void assertDispatchLoadJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);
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
                        "//position[@type='from'][@PPOS ='150']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='TESTVSL-303A16.A']",
                        inContext);
                // The form is checked last, on its own type 2609 request, after 'No Error' was
                // required on the dispatch reply itself.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                // Besides the form, the CHE must now be LADEN_TO_ROW and WORKING, and work
                // instruction 1 must still be found by its key after the dispatch.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
            }

            // Completes the load with action='C' and requires 'No Error' in the display message. A
            // type 2609 request must then show FORM_JOB_LIST, and the job step must be back at
            // IDLE. Work instruction 1 is looked up by key again to show it still exists after the
            // move completes.
            private void assertCompleteLoadJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }


    /**
     * Runs a load, a discharge and a shob move in sequence on CHE 720 alone, with no prepareMove
     * call. The work instructions therefore keep their seeded positions, apart from what
     * prepareVesselLoadDischarge and the slot change below set. In every step the fetch, put and
     * carry CHE names on the work execution are all 720, and no other CHE takes part.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselMovesWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // VS_LOAD is set to '1' before any message is sent here, unlike the force-lift and
            // straddle tests, which set it just before completing the load.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //make a vessel load
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //make che use manual mode.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                // load 1 discharge 1
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //set different slot for work instruction 2
                Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
                // Changes work instruction 2's slot to 303A12.A before login, so the discharge
                // dispatched later carries that slot. The discharge checks below assert only the
                // container and the CHE names, not this slot.
                map2.put(WorkInstructionBizMetafield.LOC_SLOT, "303A12.A");
                // DomainModelTestUtil.update is given the key holder rather than a loaded
                // WorkInstruction, so the seeded row is changed without being fetched first.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, map2, context);
                //Login
                assertLogin(context);
                //make available
                assertBecomeAvailable(context);
                // expect job list container seq. 1
                assertJobList(context);
                //dispatch load move seq. 1
                assertDispatchLoadJob(context);
                //complete load move
                assertCompleteLoadJob(context);
                //dispatch discharge move
                assertDispatchDischJob(context);
                //complete discharge move
                assertCompleteDischJob(context);
                //dispatch shob move
                assertDispatchShobJob(context);
                //complete shob move
                assertCompleteShobJob(context);
            }

            // Dispatches the shob move for TEST0000003, the container that
            // prepareVesselLoadDischarge placed on TESTVSL, with work instruction 3 marked SHOB.
            // The work execution for instruction 3 must show 720 as fetch, put and carry CHE, and
            // the CHE must be LADEN_TO_ROW.
            private void assertDispatchShobJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                // The shob container must now be the CHE's current job under work/job, not just an
                // entry in the job list.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000003']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());

            }


            // Completes the shob. Afterwards //joblist[@totalCnt='0'] must match, so the list is
            // empty once the load, the discharge and the shob are done, and the three CHE names on
            // instruction 3 are unchanged.
            private void assertCompleteShobJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='0']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());

            }

            // Dispatches the load of TEST0000001, the container of work instruction 1, which
            // prepareVesselLoadDischarge made a LOAD to TESTVSL. The reply must be FORM_DISPATCH,
            // and the work execution must already carry 720 in all three CHE name fields at
            // dispatch time, not only after completion.
            private void assertDispatchLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        // first index seq. 1
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());
            }

            // Completing the load returns the CHE to FORM_JOB_LIST and IDLE. The three CHE names
            // on work instruction 1 are checked again and must be the same as at dispatch.
            private void assertCompleteLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());

            }

            // Dispatches the discharge of TEST0000002, which prepareVesselLoadDischarge placed on
            // TESTVSL with work instruction 2 as DSCH. The same LADEN_TO_ROW, WORKING and
            // three-name checks apply, this time on work instruction 2.
            private void assertDispatchDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());

            }


            // Captures the current time before the completion is sent, so the history discharge
            // time written while the completion is processed must be later. For example, now at
            // 1,000 ms and a stored time of 1,004 ms gives 4 and passes; a stored time in the same
            // millisecond gives 0 and fails the strict check.
            private void assertCompleteDischJob(IEcn4Context inContext) throws Exception {
                Date now = TimeUtils.getCurrentTime();
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                //now check that the history discharge time was set correctly
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());
                long timeDiff = workExecution.getHistoryDischargeTime().getTime() - now.getTime();
                // Uses the Java assert statement rather than an assert method, so this comparison
                // runs only when the JVM has assertions enabled. A null history discharge time
                // already throws at the getTime call on the line before.
                assert timeDiff > 0;
            }

            // Runs the same job list exchange as the other tests: FORM_IDLE to FORM_JOB_LIST, with
            // the EC state left at IDLE and WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }


    /**
     * Hands a load from crane 720 to truck 701. The crane's operating mode is REQUIRE_HANDLER, and
     * work instruction 1 is dispatched straight to the truck through a DispatcherDelegate. After
     * the crane completes with the truck as its drop position, the carry CHE changes from 720 to
     * 701 and the truck receives a FORM_TRUCK_LADEN_TO_DEST broadcast.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselMovesWithTruckWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // The truck is prepared only after the crane's job list has been requested. The truck
            // receives work instruction 1 before the crane dispatches it, so both CHEs have been
            // given that instruction by the time the crane completes.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //make a vessel load
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //make che use manual mode.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                // Sets the operating mode through the _cheOperatingMode field as a long ordinal,
                // the same way the kind is set. The other vessel tests leave the crane's operating
                // mode as seeded.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //Login 720 and make available
                assertLogin(context);
                assertBecomeAvailable(context);
                // expect job list container seq. 1
                assertJobList(context);
                // Passes one truck id to the varargs helper, which logs 701 in and makes it
                // available with TRAL='Y' before any instruction is sent to it.
                prepareTrucks(context, "701");
                assertReceiveLoadJobOn701(context);
                //dispatch and complete load move
                assertDispatchLoadJob(context);
                assertCompleteLoadJob(context);
            }

            // Dispatches work instruction 1 to truck 701 through DispatcherDelegate with a null
            // third argument instead of an XML message. A type 2609 request for 701 must then show
            // FORM_TRUCK_EMPTY_TO_ORIGIN and 'No Error', and the truck's job step must be
            // TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveLoadJobOn701(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Arrays.asList wraps the single key holder, so the delegate is given a
                // one-element list.
                dispatcherDelegate.dispatchWorkInstructions(CheNaturalKey.get("701"), Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='701'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='701'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // The crane's dispatch of TEST0000001 gives LADEN_TO_ROW and WORKING as in the other
            // tests. Here, however, the work execution shows an empty put CHE name alongside fetch
            // and carry 720, whereas in the crane-only load the put CHE is also 720.
            private void assertDispatchLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        // first index seq. 1
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());
            }

            // Completes the load by naming where the container is set down: PPOS NO_SLOT with CHID
            // 701 and JPOS CTR. The crane returns to IDLE and the truck gets the
            // laden-to-destination form. The move stage must be CARRY_UNDERWAY, and the carry CHE
            // becomes 701 while fetch stays 720 and put stays empty.
            private void assertCompleteLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='701' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


                //after confirm is dispatched notify the truck driver
                assertBroadcastMessageReceived(CheNaturalKey.get("701"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);
                // A move stage of CARRY_UNDERWAY after the crane's completion shows that the crane
                // finishing its step does not close the move.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, wi1.getWorkExecution().getMoveStageEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("", workExecution.getPutCheName());
                assertEquals("701", workExecution.getCarryCheName());
            }


            private void assertDispatchDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertCompleteDischJob(IEcn4Context inContext) throws Exception {
                Date now = TimeUtils.getCurrentTime();
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                //now check that the history discharge time was set correctly
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("720", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("720", workExecution.getCarryCheName());
                long timeDiff = workExecution.getHistoryDischargeTime().getTime() - now.getTime();
                assert timeDiff > 0;
            }


            // Runs the same job list exchange as the other vessel tests. It is sent after CHE 720
            // becomes available and before truck 701 is prepared.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }

    /**
     * Splits a load between straddle 724 and crane 720. The straddle logs in, takes TEST0000001 at
     * 331A04.C and drops it at UNASSIGNED-0; the crane then dispatches and completes the load. The
     * work execution records 724 as fetch and carry CHE and 720 as put CHE, both at dispatch and
     * after completion.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselMovesWithStraddlesWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // prepareMove runs before prepareVesselLoadDischarge, so work instruction 1 goes
                // from 331A04.C to 303A16.A and is then made a LOAD to TESTVSL, as in the
                // force-lift test.
                final IEcn4Context context = inBootstrap.getContext();
                //prepare move and set
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                //and make a vessel load
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //set che manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                // Looks up straddle 724 and sets only its kind, to STRAD, leaving its operating
                // mode and point of work as seeded. The crane gets the usual WSVGC kind and manual
                // point of work.
                Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, context);
                assertNotNull(straddle);
                //set the straddle kind
                Ecn4Util.setValue(straddle, "_cheKind", (long) CheKind.STRAD.ordinal());
                // Crane 720 logs in and becomes available before the straddle starts, and its job
                // list already contains TEST0000001.
                assertLogin(context);
                assertBecomeAvailable(context);
                // expect job list container seq. 1
                assertJobList(context);
                // dispatch for straddle
                assertDispatchLoadStraddle(context);
                // straddle lifts the container and drops it
                assertFinishLoadStraddle(context);
                // dispatch load move for the gantry crane
                assertDispatchLoadJob(context);
                // VS_LOAD is set to '1' after the crane's dispatch and before its completion, the
                // same order as in the force-lift test.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");
                //complete load move
                assertCompleteLoadJob(context);
            }

            // Besides FORM_JOB_LIST, a type 2609 request must show TEST0000001 somewhere in the
            // reply, so the load appears in the crane's list before the straddle has moved the
            // container.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
            }

            // Drives the straddle's two reported actions. action='L' at 331A04.C with JPOS CTR
            // takes it from FORM_EMPTY_TO_ORIGIN to FORM_LADEN_TO_DEST, and action='D' at
            // UNASSIGNED-0 returns it to FORM_IDLE. Each request names the form the previous reply
            // left it on, so the two must run in this order.
            private void assertFinishLoadStraddle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);
                String inputMsg4 = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='D'>" +
                        "    <position PPOS='UNASSIGNED-0' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg4,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

            }

            // Takes straddle 724 through login to FORM_UNAVAILABLE and availability to FORM_IDLE.
            // It then dispatches TEST0000001 with action='A' from FORM_IDLE, which must reply
            // FORM_EMPTY_TO_ORIGIN, and a type 2609 request for 724 must mention TEST0000001.
            // Unlike the crane, the straddle dispatches straight from the idle form without asking
            // for a job list first.
            private void assertDispatchLoadStraddle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='724'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
                String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='724'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg2,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                String inputMsg3 = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg3,
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
            }

            // Checks the crane's dispatch with several type 2609 requests: 'No Error', the
            // container, a position 331A04.C and the vessel destination TESTVSL-303A16.A, then
            // FORM_DISPATCH. The work execution must already name 724 for fetch and carry and 720
            // for put.
            private void assertDispatchLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);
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
                        "//position[@PPOS='331A04.C']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='TESTVSL-303A16.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("724", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("724", workExecution.getCarryCheName());

            }

            // Completion must show 'No Error', then FORM_JOB_LIST and IDLE for the crane. The
            // fetch, put and carry names must be the same after the crane's completion as they
            // were at dispatch.
            private void assertCompleteLoadJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("724", workExecution.getFetchCheName());
                assertEquals("720", workExecution.getPutCheName());
                assertEquals("724", workExecution.getCarryCheName());
            }

        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }

    /**
     * Tests moves reported with action L and D carrying positions, rather than completed with
     * action='C'. Work instruction 1 loads TEST0000001 from 331A04.C to vessel slot 050823, and
     * work instruction 2 discharges TEST0000002 from TESTVSL-331A03.C to yard slot 303A15.A. A
     * container confirmation step follows a lift at the generic VESSEL position.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselMovesPDSConfirmWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Both moves are prepared first, and prepareVesselLoadDischarge runs after them.
                // Work instruction 1 therefore becomes a LOAD to TESTVSL, and container 2's
                // position moves onto TESTVSL while keeping slot 331A03.C, which is why the job
                // list shows TESTVSL-331A03.C as container 2's origin.
                final IEcn4Context context = inBootstrap.getContext();
                //prepare move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "050823", context);
                //prepare another move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);
                //and make a vessel load
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //set che manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //Login 720 and make available
                assertLogin(context);
                assertBecomeAvailable(context);
                //Expect Job List Container Seq. 1 and 2/ Pos 331A03.C and 303A15.A
                assertJobList(context);
                //Dispatch Load Move Seq. 1
                assertDispatchLoadJob(context);
                //Dispatch staging PDS move
                assertDispatchLiftedLoadJob(context);
                //Complete load move
                assertCompleteLoadJob(context);
                //Dispatch discharge move
                assertDispatchDischJob(context);
                //Confirm Container
                assertConfirmContainerDischJob(context);
                //Complete discharge move
                assertCompleteDischJob(context);
            }

            // After TEST0000001 is dispatched, the job must be in stage PLANNED, with from
            // position 331A04.C and to position TESTVSL-050823, the vessel id joined to the slot
            // given to prepareMove.
            private void assertDispatchLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='PLANNED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='331A04.C']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='TESTVSL-050823']",
                        inContext);
            }

            // Reports a lift at 331A04.C with action='L' and no formId. The reply must be
            // FORM_DISPATCH_LIFTED, and the job's stage must move from PLANNED to CARRY_UNDERWAY
            // with the same container and positions. The display message must read exactly 'Lifted
            // TEST0000001'.
            private void assertDispatchLiftedLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='CARRY_UNDERWAY']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='331A04.C']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='TESTVSL-050823']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()='Lifted TEST0000001']",
                        inContext);
            }

            // The lift at the generic VESSEL position names no container, and the reply must be
            // FORM_CONFIRM_CONTAINER with an option list of count 1 that includes TEST0000002. A
            // type 2631 message from that form naming TEST0000002 with JPOS CTR must then lead to
            // FORM_DISPATCH_LIFTED, CARRY_UNDERWAY, the discharge's positions and 'Lifted
            // TEST0000002'.
            private void assertConfirmContainerDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='VESSEL' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/option-list[@count='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                // This message is sent from FORM_CONFIRM_CONTAINER, the form the lift above must
                // have produced, so it cannot be sent before that lift.
                String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <container EQID='TEST0000002' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg2,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='CARRY_UNDERWAY']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='TESTVSL-331A03.C']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='303A15.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()='Lifted TEST0000002']",
                        inContext);
            }

            // Drops at the generic position VESSEL with action='D'. The reply must return to
            // FORM_JOB_LIST with one job left, TEST0000002. Container 1's position must resolve to
            // the planned slot: previous slot 331A04.C, slot 050823, type 'V' and id TESTVSL.
            private void assertCompleteLoadJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        // position from chassis to vessel
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='VESSEL' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/container[@EQID='TEST0000002']",
                        inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                String previousStr = position.getPreviousLocSlot();
                assertEquals("331A04.C", previousStr);
                String positionStr = position.getLocSlot();
                assertEquals("050823", positionStr);
                char locType = position.getLocType();
                assertEquals('V', locType);
                String id = position.getLocId();
                assertEquals("TESTVSL", id);
            }

            // Dispatches the discharge of TEST0000002 from the list in stage PLANNED, from
            // TESTVSL-331A03.C to 303A15.A. The yard destination appears as the bare slot, while
            // the vessel origin carries the TESTVSL- prefix.
            private void assertDispatchDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='PLANNED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='TESTVSL-331A03.C']",
                        inContext);
                //destination should be at the location 303A15.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='303A15.A']",
                        inContext);
            }

            // Drops container 2 at 303A15.A. Its position must record previous slot 331A03.C, slot
            // 303A15.A, type 'Y' and id MAIN, so the container has moved from the vessel to the
            // yard.
            private void assertCompleteDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A15.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                String previousStr = position.getPreviousLocSlot();
                assertEquals("331A03.C", previousStr);
                String positionStr = position.getLocSlot();
                assertEquals("303A15.A", positionStr);
                char locType = position.getLocType();
                assertEquals('Y', locType);
                String id = position.getLocId();
                assertEquals("MAIN", id);
            }


            // Expects two jobs in the list after login and checks the discharge's container and
            // both of its positions. The load job is counted in totalCnt but not inspected here.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='2']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/container[@EQID='TEST0000002']",
                        inContext);
                //position at the location 331A03.C on the vessel
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/position[@PPOS='TESTVSL-331A03.C']",
                        inContext);
                //destination should be at the location 303A15.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/position[@PPOS='303A15.A']",
                        inContext);
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }


    /**
     * Runs two discharges, each finished with a drop: container 2 from the vessel to 303A15.A,
     * then container 1 to 331A03.C, the slot container 2 left. The job list goes from 2 to 1 to 0,
     * and the helpers take the expected count, container and position as arguments so the same
     * steps serve both moves.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselMovesPDSDropWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //prepare move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "331A03.C", context);
                //prepare another move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);
                // prepareVesselLoadDischarge makes work instruction 1 a LOAD to TESTVSL, and the
                // update right after it overrides that with type 'Y', move kind DSCH and location
                // id 303A15.A. Reversing the two calls would leave instruction 1 a load.
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                map.put(WorkInstructionBizMetafield.LOC_ID, "303A15.A");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //set che manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //Login 720 and make available
                assertLogin(context);
                assertBecomeAvailable(context);
                //Expect Job List Container Seq. 1 and 2/ Pos 331A03.C and 303A15.A
                assertJobList(context, "2", "TEST0000002");
                //lift over the vessel
                assertPDSLiftOverVessel(context);
                //dispatch discharge move
                assertDispatchDischJob(context, "TEST0000002", "TESTVSL-331A03.C");
                //Complete discharge move
                assertCompleteDischJob(context, "303A15.A", "1", "TEST0000001", "1");
                //check joblist after first move
                assertJobList(context, "1", "");

                //dispatch discharge move
                assertDispatchDischJob(context, "TEST0000001", "331A03.C");
                //Complete discharge move
                assertCompleteDischJob(context, "331A03.C", "0", "TEST0000003", "2");
                //check joblist after second move
                assertJobList(context, "0", "");

            }

            // Reports a lift at the generic VESSEL position while the CHE is still on the job
            // list. No job has been dispatched at this point, so the reply stays FORM_JOB_LIST and
            // both jobs remain in the list.
            private void assertPDSLiftOverVessel(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='VESSEL' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='2']",
                        inContext);
            }

            // Sends action='A' for inEquipmentId from FORM_JOB_LIST and checks FORM_DISPATCH,
            // stage PLANNED, the container and a position equal to inPPOS. For container 2 the
            // expected position is its origin TESTVSL-331A03.C; for container 1 it is 331A03.C,
            // the slot prepareMove gave as its destination.
            private void assertDispatchDischJob(IEcn4Context inContext,
                                                String inEquipmentId,
                                                String inPPOS) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inEquipmentId + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='PLANNED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='" + inEquipmentId + "']",
                        inContext);
                //position of the job should be the given one
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='" + inPPOS + "']",
                        inContext);
            }


            // An inType of '1' sends a drop that names only the position; any other value adds a
            // container element holding inContainer. The first call passes ('303A15.A', '1',
            // 'TEST0000001', '1'), a position-only drop at 303A15.A. The second passes
            // ('331A03.C', '0', 'TEST0000003', '2'), a drop naming TEST0000003 at 331A03.C.
            private void assertCompleteDischJob(IEcn4Context inContext,
                                                String inPPOS,
                                                String inCount,
                                                String inContainer,
                                                String inType) throws Exception {
                String inputMsg = "1".equals(inType) ?
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='" + inPPOS + "' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>"
                        :
                        "<message type='2630' MSID='8'>" +
                                "<che CHID='720' action='D'>" +
                                "<container EQID='" + inContainer + "'/>" +
                                "<position PPOS='" + inPPOS + "' JPOS='CTR'/>" +
                                "</che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // inCount is compared as text with the totalCnt attribute, so it must be passed
                // exactly as the reply renders it, for example '1' and not ' 1'.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='" + inCount + "']",
                        inContext);

                // The position checks read container 2 whatever the arguments are. On the second
                // call they confirm that container 2 is still at 303A15.A after the other
                // container was dropped into the slot it left.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                String previousStr = position.getPreviousLocSlot();
                assertEquals("331A03.C", previousStr);
                String positionStr = position.getLocSlot();
                assertEquals("303A15.A", positionStr);
                char locType = position.getLocType();
                assertEquals('Y', locType);
                String id = position.getLocId();
                assertEquals("MAIN", id);
            }


            // inCount is matched against totalCnt, and the container check runs only when
            // inContainer is not blank. Passing '' checks the count alone, as the two calls made
            // after a drop do.
            private void assertJobList(IEcn4Context inContext,
                                       String inCount,
                                       String inContainer) throws Exception {
                // expect the given number of jobs
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='" + inCount + "']",
                        inContext);
                // StringUtils.isNotBlank returns false for null, for an empty string and for a
                // string of only whitespace.
                if (StringUtils.isNotBlank(inContainer)) {
                    assertMessageRequestResponseXPath(
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>",
                            "/message/che/joblist/job/container[@EQID='" + inContainer + "']",
                            inContext);

                }
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }


    /**
     * Uses the same setup as the confirm test, but the crane lifts at VESSEL while still on the
     * job list, then dispatches the discharge of TEST0000002 and drops it at 303A15.A. One job is
     * left after the drop.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselMovesPDSWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //prepare move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "050823", context);
                //prepare another move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);

                // As in the confirm test, this call follows both prepareMove calls, so it
                // overrides work instruction 1's move kind and puts container 2 on TESTVSL.
                WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.this.prepareVesselLoadDischarge(context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //set che manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //Login 720 and make available
                assertLogin(context);
                assertBecomeAvailable(context);
                //Expect Job List Container Seq. 1 and 2/ Pos 331A03.C and 303A15.A
                assertJobList(context);
                //lift over the vessel
                assertPDSLiftOverVessel(context);
                //dispatch discharge move
                assertDispatchDischJob(context);
                //Complete discharge move
                assertCompleteDischJob(context);

            }

            // With no job dispatched, the lift at VESSEL leaves the reply on FORM_JOB_LIST with
            // totalCnt 2, the same result as in the drop test.
            private void assertPDSLiftOverVessel(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='VESSEL' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='2']",
                        inContext);
            }

            // Dispatches TEST0000002 and expects stage PLANNED with the vessel origin
            // TESTVSL-331A03.C. The destination is not checked here; the drop that follows names
            // 303A15.A itself.
            private void assertDispatchDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='PLANNED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']",
                        inContext);
                //position at the location 331A03.C on the vessel
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='TESTVSL-331A03.C']",
                        inContext);
            }


            // Drops at 303A15.A with action='D' and no formId, then expects one job left.
            // Container 2 must show previous slot 331A03.C, slot 303A15.A, type 'Y' and id MAIN.
            private void assertCompleteDischJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A15.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='1']",
                        inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                String previousStr = position.getPreviousLocSlot();
                assertEquals("331A03.C", previousStr);
                String positionStr = position.getLocSlot();
                assertEquals("303A15.A", positionStr);
                char locType = position.getLocType();
                assertEquals('Y', locType);
                String id = position.getLocId();
                assertEquals("MAIN", id);
            }

            // Expects the two prepared jobs and checks the discharge's container, its vessel
            // origin TESTVSL-331A03.C and its yard destination 303A15.A.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='2']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/container[@EQID='TEST0000002']",
                        inContext);
                //position at the location 331A03.C on the vessel
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/position[@PPOS='TESTVSL-331A03.C']",
                        inContext);
                //destination should be at the location 303A15.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/position[@PPOS='303A15.A']",
                        inContext);
            }
        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }

    /**
     * Needs CHE 720 to be on FORM_UNAVAILABLE, where assertLogin or assertBecomeUnAvailable leaves
     * it, because the request declares that form and sends AVAL='A'. The reply must be FORM_IDLE,
     * and a type 2609 request must show equipType WSVGC, which depends on the _cheKind each test
     * sets. The EC state must then hold login name 1234, program OPERATOR, job step IDLE and
     * status WORKING.
     */
    private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_IDLE']",
                inContext);

        // equipType is read from the reply, so this check ties the _cheKind value written in each
        // test's setup to what the CHE reports.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che[@equipType='WSVGC']",
                inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals("1234", ecState.getLoginName());
        assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


    }

    /**
     * Logs CHE 720 in from FORM_LOGIN with AVAL='L', program CHE, login 1234 and pool UNASSIGNED.
     * The reply must be FORM_UNAVAILABLE, the form assertBecomeAvailable sends from.
     */
    private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_UNAVAILABLE']",
                inContext);
    }

    /**
     * Logs out with AVAL='X' from FORM_UNAVAILABLE, and only the reply's formId FORM_LOGIN is
     * asserted. In the yard move test this step produces the LGOF event between the two LGON
     * events.
     */
    private void assertLogOut(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='X'/>" +
                "  </che>" +
                "</message>";
        String outputMsg = "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='WSVGC' status='Unavail' locale='en_US'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='Manual'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_LOGIN']",
                inContext);
    }

    /**
     * Sends AVAL='U' from FORM_IDLE and expects FORM_UNAVAILABLE, from which assertBecomeAvailable
     * can run again. In the yard move test this step produces the UNAV event.
     */
    private void assertBecomeUnAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='U' PGRM='CHE'/>" +
                "  </che>" +
                "</message>";
        String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='WSVGC' status='Unavail' locale='en_US'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='Manual'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_UNAVAILABLE']",
                inContext);
    }

    /**
     * Runs a yard move without any vessel preparation: the job list, a dispatch of TEST0000001
     * from 331A04.C to 303A16.A, a lift at 331A04.C, then a drop at the generic VESSEL position.
     * The final checks read container 1's position after that drop.
     */
    @Test
    public void testWideSpanVesselGantryCraneVesselPDSSetYardWorkFlow() {

        // Get reference to test template
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Only prepareMove is called here, so work instruction 1 keeps its yard
                // destination and container 2 stays where the seed put it.
                final IEcn4Context context = inBootstrap.getContext();
                //prepare move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(che);
                //make che use manual mode.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WideSpanVesselGantryCraneXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
                //set the gantry crane kind
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());
                //Login 720 and make available
                assertLogin(context);
                assertBecomeAvailable(context);
                //Expect Job List Container Seq. 1/ Pos 331A04.C
                assertJobList(context);
                //dispatch the yard move
                assertDispatchYardJob(context);
                //lift container
                assertDispatchLiftedYardJob(context);
                //set container over vessel
                assertSetOverVessel(context);
            }


            // Checks the dispatch: FORM_DISPATCH, stage PLANNED, container TEST0000001, from
            // 331A04.C and to 303A16.A. With no prepareVesselLoadDischarge in this test, the
            // destination carries no TESTVSL- prefix.
            private void assertDispatchYardJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='PLANNED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='331A04.C']",
                        inContext);
                //destination should be at the location 303A16.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='303A16.A']",
                        inContext);

            }

            // The lift at 331A04.C must give FORM_DISPATCH_LIFTED, stage CARRY_UNDERWAY, unchanged
            // container and positions, and the exact display text 'Lifted TEST0000001'.
            private void assertDispatchLiftedYardJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[@moveStage='CARRY_UNDERWAY']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='331A04.C']",
                        inContext);
                //destination should be at the location 303A16.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job/position[@PPOS='303A16.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()='Lifted TEST0000001']",
                        inContext);

            }

            // Drops at VESSEL with action='D' and expects FORM_JOB_LIST. Container 1 must keep
            // 331A04.C as its previous slot and 'Y' as its type, and its slot must equal the
            // literal asserted below. In the confirm test the same drop resolved to vessel slot
            // 050823 with type 'V'.
            private void assertSetOverVessel(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        // position from chassis to vessel
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='VESSEL' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                String previousStr = position.getPreviousLocSlot();
                assertEquals("331A04.C", previousStr);
                String positionStr = position.getLocSlot();
                assertEquals("VESSEL???", positionStr);
                char locType = position.getLocType();
                assertEquals('Y', locType);
            }


            // Expects a single job in the list, TEST0000001, going from 331A04.C to 303A16.A.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // expect container seq. 1 for moving
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist[@totalCnt='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/container[@EQID='TEST0000001']",
                        inContext);
                //position at the location 331A04.C
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/position[@PPOS='331A04.C']",
                        inContext);

                //destination should be at the location 303A16.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/joblist/job/position[@PPOS='303A16.A']",
                        inContext);
            }

        };
        // This initializes the database and then executes the code in the execute method
        template.initAndExecute();
    }


    /**
     * For each id in turn, turns the CHE into a truck by setting both its kind and its operating
     * mode to TRUCK ordinals, then logs it in and makes it available. An empty argument list does
     * nothing, and an id given twice is processed twice.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {

        for (String eqid : inTruckIDs) {
            // Fails at the first id that has no CHE in the context, before any of that CHE's
            // fields are written.
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            //LOGIN
            loginEquipment(eqid, inContext);
            //Make available
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    /**
     * The class-level login used by prepareTrucks. It sends the same request as assertLogin but
     * for any CHID, and it checks only that a reply document came back.
     */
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

    /**
     * Sends AVAL='A' with TRAL='Y' from FORM_TRUCK_UNAVAILABLE for the given CHID. Only a non-null
     * reply is required, so the resulting form is not checked.
     */
    private void becomeAvailableTruckEquipment(@NotNull String inEqid,
                                               IEcn4Context inContext) {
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

    /**
     * Turns the seeded instructions into vessel work on TESTVSL. Instruction 1 becomes a LOAD with
     * type 'V', container 2's position moves onto TESTVSL for instruction 2's DSCH, and container
     * 3's position does the same for instruction 3's SHOB. Slots are left alone, so a container
     * prepared at 331A03.C is listed as TESTVSL-331A03.C afterwards.
     */
    private void prepareVesselLoadDischarge(IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        // Only the type, move kind and location id change; the slot set by prepareMove or the seed
        // stays, so a load prepared to 303A16.A is shown as TESTVSL-303A16.A.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(container);
        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        mapC.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        // Updates the ContainerPosition returned by getContainerPosition, so container 2's
        // location type and id change while its slot stays as it was.
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
        //and discharge 2
        Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
        map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        // Work instruction 2 gets only MOVE_KIND DSCH. Its location fields keep whatever the seed
        // or prepareMove set, so a discharge prepared to 303A15.A keeps that yard destination.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, map2, inContext);
        Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(container3);
        Map<MetafieldId, Object> mapC3 = new HashMap<MetafieldId, Object>();
        mapC3.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        mapC3.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(container3.getContainerPosition(), mapC3, inContext);
        //and shob 3
        Map<MetafieldId, Object> map3 = new HashMap<MetafieldId, Object>();
        map3.put(WorkInstructionBizMetafield.MOVE_KIND, "SHOB");
        map3.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map3.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        // Unlike instruction 2, instruction 3 gets type 'V' and id TESTVSL as well as SHOB, so
        // both its container's position and its own target are on TESTVSL.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, map3, inContext);
    }


    /**
     * Natural keys of the three seeded containers. Their values are the same strings the XML
     * requests put in EQID attributes, so the key and an EQID of TEST0000001 address one
     * container.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Key holders for three seeded work instructions, each with a fixed primary key. The tests
     * update these rows and read them back but never create them, so the rows must exist in the
     * data the template loads.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    /**
     * Used by the vessel tests; the yard move and rehandle tests look up the same name,
     * UNASSIGNED, inline.
     */
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");
    /**
     * Name of the Bento request node built in the force-lift step. The processor's reply node must
     * carry the response name on the next line.
     */
    private static final String FORCE_LIFT_REQUEST = "ForceLiftRequest";
    private static final String FORCE_LIFT_RESPONSE = "ForceLiftResponse";
    /**
     * Field name under which the force-lift request carries the slot on the truck, CTR in the
     * force-lift test.
     */
    private static final String CONTAINER_POSITION = "position";

    /**
     * Bento field names for the CHE's natural key, its numeric id sent as a short, and the work
     * instruction primary key sent as a string.
     */
    private static final String CHE_NATURAL_KEY = "cheNaturalKey";
    private static final String CHE_ID = "cheId";
    private static final String WI_PKEY = "workInstructionPKey";


}
