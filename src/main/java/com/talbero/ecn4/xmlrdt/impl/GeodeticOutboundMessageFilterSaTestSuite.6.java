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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Drives one rail-load job for CHE 720 through login, availability, job list, dispatch, lift and
 * drop over XMLRDT, checking that ping responses carry the cartesian and geodetic position data
 * and honour the yard origin id set in the state context.
 */
@Test(groups = {"xmlrdt"})
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");


    // Must match an existing work instruction in the test data; prepareData asserts it is non-null
    // and fails fast otherwise.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testGeodeticOutboundFilterWithDifferentYardOriginId() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Order matters: rail visits and the work instruction's move must exist before the
                // RMG and geometry data are prepared, and login must precede every form request.
                createRailCarIbObVisits(context);
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                prepareGeometryDataWithCartesianPoints(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                // Lift must run before drop, since the drop expects the container still in its
                // yard slot 331A04 and the job to be in progress.
                assertGeodeticLiftContainer(context);
                assertDropContainerWithPositionOverride(context);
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
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='720'>" + "    <joblist fromEQID='TEST0000001' size='1'/>" + "  </che>" + "</message>";

                // Asking for the job list starting at TEST0000001 with size 1 must move the form
                // to FORM_JOB_LIST; the 2609 pings below then read back the current screen.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                // Each ping is sent again per XPath, so every assertion checks a fresh response
                // rather than one cached document.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='Y.MAIN:AG.331.04.']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                // These coordinates come from the geometry prepared in execute, not from the
                // request, so they hold before any lift or drop is reported.
                assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);


                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                // After only a job-list request the job step stays IDLE while the CHE status is
                // already WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" + "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";

                // Action 'A' on the listed container dispatches it; the response must switch to
                // FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='Y.MAIN:AG.331.04.']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

            }


            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift reports a latitude of 128.3342 while the pings below still expect
                // 128.3352, so the outbound geodetic data is not replaced by the reported lift
                // position.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='Y.MAIN:AG.331.04.']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                //update the yardoriginId
                setYardOriginId(inContext , "rail");
                // The ping built by getClientPingMsg720YardOrigin must carry the same origin id as
                // the state context for the cartesian element to match.
                assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);
                assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);


                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
            }

            private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303A14.A' JPOS='CTR' >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Taken before the drop so the same instance can be checked after it; it still
                // shows the lift origin 331A04.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04", container.getLocSlot());


                // A completed set returns the CHE to the job list form rather than a dispatch
                // form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                // With its only job finished the list is empty, so the total count drops from 1 to
                // 0.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
                // The drop request names 303A14.A, so the container lands at that reported
                // position and not at any other slot.
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());

                // Job step should be back to IDLE
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // All string arguments are fixed in this test, which is why the same-value warning is
            // suppressed.
            @SuppressWarnings("SameParameterValue")
            private void prepareData(IEcn4Context inContext) {

                // Sets the shared parameter for rail load to "1" before any rail-load work
                // instruction is processed.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

                // Block AG gets type 3 and transfer zone AF is tied to it, so moves from slot
                // 331A04 in block AG can reach the rail side.
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Assign the che to the UNASSIGNED pool
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);

                TestCase.assertNotNull(pointOfWork);
                // Manual dispatch mode is stored as the enum ordinal widened to long, so
                // reordering PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);

                TestCase.assertNotNull(wi);

                // Location type 'R', id MYTRAIN2 and move kind RLOD make this work instruction a
                // rail load onto train MYTRAIN2; the expected refID 'R.MYTRAIN2:MYCAR1.A.2.B'
                // depends on all three.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN2"), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                // Places the container at yard slot 331A04 and gives the move the rail destination
                // MYCAR1.AB2, the two PPOS values the pings assert.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);

                // Sets the prioritization value 'D' on the move after it is prepared, which puts
                // the move in place before the job list is requested.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };

        // Builds the cache from TestConfiguration.DEFAULT and then runs execute; any assertion
        // failure or exception there fails the test.
        template.initAndExecute();
    }

    // Writes straight into the CHE 720 state context, bypassing any XMLRDT request, so later pings
    // for that CHE see the new origin.
    private void setYardOriginId(IEcn4Context inContext, final String inYardOriginId) {
        IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_720_NK, inContext);
        stateContext.setAttribute(StateAttributeKey.YARD_ORIGIN_ID, inYardOriginId);
    }

}
