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
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs one RMG work flow end to end through XML RDT messages: login, become available, pick the
 * job, lift the container with geodetic data instead of a position name, confirm it and set it
 * down at the planned slot.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * The key holder ties the work instruction created in prepareData to the move of
     * CONTAINER_NATURAL_KEY_1, so both must keep referring to the same move.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGGeodeticUnknownLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data must be prepared before any message is sent: the che needs its pool, manual
                // dispatch and a planned move, or the job list and dispatch steps would find no
                // work.
                prepareData(context);
                prepareGeodeticData(context);
                // Uses the same che id as CHE_NATURAL_KEY and as the CHID in every message below;
                // changing one means changing all of them.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps run in order and each one depends on the che state left by the one
                // before, so none of them can be run on its own or reordered.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

            // Only the form id of the reply is checked; outputMsg documents the full expected
            // reply but is never compared.
            private void assertLogin(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_UNAVAILABLE']";
              String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
              String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Unavail'"+
                " locale='en_US' userID='1234'>" +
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

              // AVAL='L' logs in without becoming available, so the che lands on FORM_UNAVAILABLE.
              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
            }

            // AVAL='A' switches the logged-in che to available, which moves it to FORM_IDLE with
            // status Working.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_IDLE']";
              String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
              String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Working' "+
                " locale='en_US' userID='1234'>" +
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

              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_JOB_LIST']";
                // Asks for a job list starting at TEST0000001 with size 1, which must match the
                // single move prepared in prepareData.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                expectedxPathBefore = "//joblist[@totalCnt='1']";
                // Type 2609 messages carry no form id; each one re-reads the current screen so a
                // further XPath can be checked against it.
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After showing the list the che is still idle and working; no job step starts
                // until a job is dispatched.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
            String expectedxPathBefore = "/message[@formId='FORM_DISPATCH']";
              // Action 'A' accepts the container from the job list and dispatches its work
              // instruction to this che.
              String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                expectedxPathBefore = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//container[@EQID='TEST0000001']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                // The dispatched job must carry both the from slot and the planned to slot set up
                // in prepareData.
                expectedxPathBefore = "//position[@PPOS='331A04.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='303A16.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            String expectedxPathBefore = "/message[@formId='FORM_CONFIRM_CONTAINER']";
              // Lift is reported with an empty PPOS and geodetic coordinates instead, so the
              // position is resolved from the geodetic data.
              String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                  "    <position PPOS='' JPOS='CTR'>" +
                  "      <geodeticData  Latitude='150' Longitude='80'" +
                  "        Height='260' Heading='245.5'/>" +
                  "    </position>" +
                  "  </che>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                // A single option must be offered for confirmation, the container lifted from the
                // prepared from slot.
                expectedxPathBefore = "//option-list[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//container[@EQID='TEST0000001']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='331A04.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='303A16.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
              TestCase.assertNotNull(che);
            }

            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_DISPATCH_LIFTED']";
              // Confirming the container with JPOS='CTR' moves the che on to the lifted dispatch
              // form, still holding the same one job.
              String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <container EQID='TEST0000001' JPOS='CTR' />" +
                  "  </che>" +
                  "</message>";
              
              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                expectedxPathBefore = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//container[@EQID='TEST0000001']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='331A04.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='303A16.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
              TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
              // The Set message also gives no PPOS; the drop location is taken from the geodetic
              // data alone.
              String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='Set' SPOS='2'>" +
                  "    <position PPOS='' JPOS='CTR'>" +
                  "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                  "           Height='260' Heading='245.5'/>" +
                  "    </position>" +
                  "  </che>" +
                  "</message>";

              // The container is looked up before the drop and still shows its from slot; the same
              // object is checked again after the drop.
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
              TestCase.assertNotNull(container);
              // Guards that the lift alone has not moved the container out of 331A04.A.
              TestCase.assertEquals("331A04.A", container.getLocSlot());

              String expectedxPathBefore = "/message[@formId='FORM_JOB_LIST']";
             assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
              // After the drop no jobs remain for this che, so the move is complete.
              expectedxPathBefore = "//joblist[@totalCnt='0']";
              inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

              // assert the spot
              TestCase.assertEquals("303A16.A", container.getLocSlot());
              
              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
              TestCase.assertNotNull(che);
              // With the move done the che returns to the idle job step.
              CheECState ecState = che.getCheECState();
              TestCase.assertEquals(JobStepStatus.IDLE , ecState.getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {

              // assign the che to the unassigned pool
              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
              TestCase.assertNotNull(che);
              Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
              TestCase.assertNotNull(pool);
              // The che must sit in the UNASSIGNED pool so the login reply lists the points of
              // work of that pool.
              DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,
                  (Object) pool.getKey()), inContext);

             // set the pow dispatch mode to manual
             PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
             TestCase.assertNotNull(pointOfWork);
             // The dispatch mode is stored as the enum ordinal in a Long, so reordering
             // PowDispatchMode would change the stored value.
             DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    (Object) Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
             DomainModelTestUtil.createNewCheZone(inContext);

             // prepare the container move from 331A04.A to 303A16.A
             WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

             // Sets the prioritization value of the prepared work instruction to 'D' before the
             // che asks for its job list.
             WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Sets up the cache with the default test configuration and then runs execute against it.
        template.initAndExecute();
    }
}
