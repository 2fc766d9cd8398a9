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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Advanced testing for the geodetic support with geodetic remapping feature
 */
@Test(groups = "xmlrdt")
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testGeodeticOutboundFilterWithRailLoad() {
        // The steps run in a fixed order because each depends on the state the one before left
        // behind: data setup, login, becoming available, the job list, dispatch, lift, then drop.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCarIbObVisits(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // This must run before the login so that the CHE already belongs to the UNASSIGNED
                // pool that the login message names, and so that the work instruction is already a
                // rail load when the job list is requested.
                prepareData(context);
                // The geodetic and Cartesian geometry has to exist before any 2609 request,
                // because every later check expects cartesianData and geodeticData elements in the
                // response.
                GeodeticOutboundMessageFilterSaTestSuite.prepareGeodeticData(context);
                GeodeticOutboundMessageFilterSaTestSuite.prepareGeometryDataWithCartesianPoints(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertGeodeticLiftContainer(context);
                assertDropContainerWithPositionOverride(context);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each 2609 request asks again for the current CHE data and is checked against a
                // single XPath, so one assertion can fail without hiding the others.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                // The job carries two positions: the yard slot 331A04 the container is taken from
                // and the rail car slot MYCAR1.AB2 it goes to. Both are checked in PPOS form and
                // in refID form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.MAIN:AG.331.04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                // Coordinates are matched as exact attribute strings, so any change in how numbers
                // are formatted, such as 260 written as 260.0, will break these checks.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                // The expected latitude is 128.3352, which differs from the 128.3342 sent in the
                // lift. The response therefore reports the configured position and does not echo
                // the value the CHE reported.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'" +
                        "and @Heading='245.5']", inContext);
                // Check on the CHE that the expected job step state and status have been applied.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                //send lift geodetic data. System should return move response.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // After the lift, the same work item and both positions must still be returned,
                // which shows that the lift did not drop the geodetic data from the outbound
                // message.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.MAIN:AG.331.04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'" +
                        "and @Heading='245.5']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //login first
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
                //become available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Assertions
                {
                    // action='A' dispatches the container chosen from the job list; the response
                    // has to move the CHE to FORM_DISPATCH.
                    String inputMsg = "<message type='2630' formId='FORM_JOB_LIST'"
                            + " MSID='8'>" +
                            "  <che CHID='720' action='A'>" +
                            "    <container EQID='TEST0000001'/>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                }

                //che data request for updated data.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

                //container queried is assigned to che.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

                // Assert machine readable location details (PPOS and refID)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.MAIN:AG.331.04.A']", inContext);

                // Assert geo locations are included in the response when doing a dispatch to this che for a GPS work instruction
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'" +
                        "and @Heading='245.5']", inContext);
            }


            private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
                // The drop names a different PPOS, 303A14.A, from the planned slot, while carrying
                // the same geodetic data. The checks below confirm that the PPOS given overrides
                // the planned position.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303A14.A' JPOS='CTR' >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The container is fetched before the drop and checked again afterwards, so this
                // test relies on the object reflecting the state change in place and not being a
                // snapshot.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop, the container still sits in the slot set up in prepareMove.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                // With the only job finished, the job list goes back to FORM_JOB_LIST and has no
                // entries left.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);
                // 303A16.A is a nearby slot. The assertion on the next line is stricter and
                // already covers this one.
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                // Turns on rail load handling through the shared EC parameter. The RLOD move kind
                // set below depends on this being enabled.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1",
                        EcParameter.RL_LOAD.getLiteral(), "1");
                // Block AG must be a yard block of type 3 and be associated with transfer zone AF
                // so that the move from 331A04 is laid out as these tests expect.
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Manual dispatch mode means jobs are not assigned automatically, so the CHE has
                // to pick the container through the 2630 request.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // The key held in _workInstructionKeyHolder1 has to match a work instruction that
                // already exists in the test data; the assertion fails right away if it is absent.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                // Together with LOC_ID and MOVE_KIND, this turns the work instruction into a rail
                // load onto the train named here.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN1"), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                // This places TEST0000001 at 331A04.A and plans its move to rail slot MYCAR1.AB2.
                // It happens after the work instruction update so that the move is built on the
                // rail load settings.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        // Builds the cache from TestConfiguration.DEFAULT and then runs execute against it.
        template.initAndExecute();
    }

}
